/*
 * Dispatchers decide where a task's next step runs; a Dispatcher is held in a context under
 * InterceptorKey.INSTANCE. PooledDispatcher runs steps on a shared pool of daemon threads, and
 * DefaultDispatchers.DEFAULT is that one instance, used where a context names no dispatcher.
 */
package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class Dispatcher : TaskContext {
    abstract fun dispatch(context: TaskContext, runnable: Runnable)

    override fun elements(): Map<Any, TaskContext> = mapOf(InterceptorKey.INSTANCE to this)
}

class PooledDispatcher : Dispatcher() {
    private val pool: ExecutorService =
        Executors.newFixedThreadPool(maxOf(2, Runtime.getRuntime().availableProcessors())) { runnable ->
            Thread(runnable, "pooled-dispatcher").apply { isDaemon = true }
        }

    override fun dispatch(context: TaskContext, runnable: Runnable) = pool.execute(runnable)
}

object DefaultDispatchers {
    @JvmField
    val DEFAULT = PooledDispatcher()
}

/** The dispatcher a context names, or the shared one. */
internal fun dispatcherOf(context: TaskContext): Dispatcher =
    context.find(InterceptorKey.INSTANCE) as Dispatcher? ?: DefaultDispatchers.DEFAULT
