/*
 * The flow operations the callback flow is built from. A FlowSource is collected into a
 * ValueCollector. emitAll hands each value a producer's channel receives to the collector until
 * the channel closes, waiting while it is empty; awaitClose waits until the channel closes, then
 * runs the given block. Both go on through the waiting continuation's dispatcher.
 */
package unnamed

import kotlin.math.roundToInt

interface FlowSource {
    fun collect(collector: ValueCollector, continuation: ResumeHandle): Any?
}

object FlowEmit {
    /**
     * Gives Unit once the channel closes (or throws its close cause), or COROUTINE_SUSPENDED and
     * later resumes cont with that outcome. With consume, a failure cancels the producer.
     */
    @JvmStatic
    fun emitAll(collector: ValueCollector, producer: ProducerTask, consume: Boolean, cont: ResumeHandle): Any? {
        val channel = producer.channel
        lateinit var receiver: Runnable
        val drain: () -> Any? = {
            try {
                var next = channel.poll(receiver)
                while (next !== SuspendState.COROUTINE_SUSPENDED && next !== BufferChannel.CLOSED) {
                    collector.emit(next)
                    next = channel.poll(receiver)
                }
                if (next === BufferChannel.CLOSED) {
                    channel.closeCause?.let { throw it }
                    UnitValue.INSTANCE
                } else {
                    next
                }
            } catch (e: Throwable) {
                if (consume) producer.cancel(e)
                throw e
            }
        }
        receiver = Runnable { FlowSupport.resume(cont) { drain() } }
        return drain()
    }
}

object FlowSupport {
    @JvmField
    val COMPLETING_WAITING = Any()

    /** Gives Unit after running block when the channel is already closed, else COROUTINE_SUSPENDED. */
    @JvmStatic
    fun awaitClose(producer: ProducerTask, block: () -> Unit, cont: ResumeHandle): Any? {
        if (producer.channel.whenClosed(Runnable { resume(cont) { block() } })) {
            return SuspendState.COROUTINE_SUSPENDED
        }
        block()
        return UnitValue.INSTANCE
    }

    /** Runs step on cont's dispatcher and resumes cont with its outcome unless it suspends again. */
    internal fun resume(cont: ResumeHandle, step: () -> Any?) {
        val context = cont.context ?: EmptyContext.INSTANCE
        dispatcherOf(context).dispatch(context, Runnable {
            val outcome = try {
                step()
            } catch (e: Throwable) {
                Failure(e)
            }
            if (outcome !== SuspendState.COROUTINE_SUSPENDED) cont.resumeWith(outcome)
        })
    }
}

object Utils {
    @JvmStatic
    fun roundToInt(value: Double): Int = value.roundToInt()

    /** The scope's context with the added one's elements on top. */
    @JvmStatic
    fun combineContexts(scopeContext: TaskContext, added: TaskContext, newTask: Boolean): TaskContext =
        scopeContext.plus(added)
}
