/*
 * Dispatchers decide where a task's next step runs. ja is one, held in a context under
 * InterceptorKey.INSTANCE; s8 is one that can be closed. PooledDispatcher runs steps on a shared
 * pool of daemon threads, and DispatcherRegistry.primary, DefaultDispatcher.dispatcher and
 * DefaultDispatchers.DEFAULT are that one instance, used where a context names no dispatcher.
 */
package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class ja : TaskContext {
    abstract fun b(context: f7, runnable: Runnable)

    override fun elements(): Map<Any, TaskContext> = mapOf(InterceptorKey.INSTANCE to this)
}

interface s8 {
    fun close()
}

class PooledDispatcher : ja() {
    private val pool: ExecutorService =
        Executors.newFixedThreadPool(maxOf(2, Runtime.getRuntime().availableProcessors())) { runnable ->
            Thread(runnable, "pooled-dispatcher").apply { isDaemon = true }
        }

    override fun b(context: f7, runnable: Runnable) = pool.execute(runnable)
}

object DispatcherRegistry {
    @JvmField
    val primary = PooledDispatcher()
}

object DefaultDispatcher {
    @JvmField
    val dispatcher: PooledDispatcher = DispatcherRegistry.primary
}

object DefaultDispatchers {
    @JvmField
    val DEFAULT: PooledDispatcher = DispatcherRegistry.primary
}

/** The dispatcher a context names, or the shared one. */
internal fun dispatcherOf(context: TaskContext): ja =
    context.find(InterceptorKey.INSTANCE) as ja? ?: DefaultDispatchers.DEFAULT
