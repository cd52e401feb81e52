/*
 * Hands an activity's window-layout updates to listeners. addListener collects a callback flow
 * that registers a ChannelForwarder on the layout source and forwards each update into the flow's
 * channel; the collecting job runs on the listener's executor and is kept per listener until
 * removeListener cancels it, which closes the channel and takes the forwarder off the source.
 */
package unnamed

import android.app.Activity
import java.util.concurrent.Executor

interface LayoutSource {
    fun addListener(activity: Activity, executor: Executor, listener: Receiver)

    fun removeListener(listener: Receiver)
}

class LayoutTracker(@JvmField val source: LayoutSource) {
    @JvmField
    val jobs = HashMap<Receiver, JobBase>()

    fun addListener(activity: Activity, executor: Executor, receiver: Receiver) {
        synchronized(jobs) {
            if (jobs.containsKey(receiver)) return
            val flow = PdfDocumentFlow(PdfOpenLambda(this, activity, null, 1), EmptyContext.INSTANCE, -2, OverflowPolicy.SUSPEND)
            val job = JobBase(ExecutorDispatcher(executor))
            jobs[receiver] = job
            job.start(StartMode.ATOMIC, job, PdfRenderFlowLambda(flow, receiver, null))
        }
    }

    fun removeListener(receiver: Receiver) {
        synchronized(jobs) { jobs.remove(receiver) }?.cancel(null)
    }
}

/** Kind 1 sends each value it is given into the producer's channel. */
class ChannelForwarder(@JvmField val kind: Int, @JvmField val target: Any?) : Receiver {
    override fun accept(value: Any?) {
        (target as ProducerTask).channel.trySend(value)
    }
}

class ListenerRemover(@JvmField val tracker: LayoutTracker, @JvmField val forwarder: Receiver) : () -> Unit {
    override fun invoke() = tracker.source.removeListener(forwarder)
}

class InlineExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
