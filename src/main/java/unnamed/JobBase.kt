/*
 * Jobs. A JobBase runs a block through its context's dispatcher, ends with the block's outcome
 * once its children have ended too, and is cancelled with cancel, which reaches its children.
 * ScopedTask resumes its caller when it ends after its start returned; ProducerTask owns the
 * channel its block sends into and closes it when it ends or is cancelled. TaskScope is what a
 * block is given to start children in.
 */
package unnamed

import java.util.concurrent.CancellationException

interface TaskScope {
    fun context(): TaskContext
}

enum class StartMode { ATOMIC }

class FailedResult(@JvmField val cause: Throwable, @JvmField val handled: Boolean)

class PendingStateBox(@JvmField val state: Any?)

open class JobBase(parent: TaskContext) : TaskContext, TaskScope, ResumeHandle {
    private val parentJob = parent.find(JobKey.key) as JobBase?

    final override val context: TaskContext = parent.plus(this)

    @JvmField
    val children = LinkedHashSet<JobBase>()

    /** The block's outcome (a FailedResult for a failure), final once ended. */
    @Volatile
    @JvmField
    var state: Any? = null

    @Volatile
    @JvmField
    var ended = false

    /** Set once the job is cancelled; a job started in a cancelled parent is cancelled too. */
    protected var cancelCause: Throwable? = parentJob?.attach(this)
    private var waiting = false

    override fun elements(): Map<Any, TaskContext> = mapOf(JobKey.key to this)

    override fun context(): TaskContext = context

    /** Gives this job's cancel cause, which the child takes as its own. */
    private fun attach(child: JobBase): Throwable? = synchronized(this) {
        children.add(child)
        cancelCause
    }

    /** Runs block.invoke(receiver, this) through the context's dispatcher. */
    fun start(mode: StartMode, receiver: Any?, block: TwoArgFunction) =
        FlowSupport.resume(this) { block.invoke(receiver, this) }

    /**
     * Takes the block's outcome; gives COMPLETING_WAITING while children still run, else the
     * final state (a FailedResult for a failure). A failure cancels the children.
     */
    fun complete(result: Any?): Any? {
        val outcome = if (result is Failure) FailedResult(result.exception, false) else result
        val running = synchronized(this) {
            if (children.isNotEmpty()) {
                waiting = true
                state = outcome
            }
            children.toList()
        }
        if (running.isEmpty()) {
            finish(outcome)
            return outcome
        }
        if (outcome is FailedResult) running.forEach { it.cancel(outcome.cause) }
        return FlowSupport.COMPLETING_WAITING
    }

    override fun resumeWith(result: Any?) {
        val outcome = complete(result)
        if (outcome !== FlowSupport.COMPLETING_WAITING) resumeCaller(outcome)
    }

    private fun childEnded(child: JobBase) {
        synchronized(this) {
            children.remove(child)
            if (!waiting || children.isNotEmpty()) return
            waiting = false
        }
        finish(state)
        resumeCaller(state)
    }

    private fun finish(outcome: Any?) {
        state = outcome
        ended = true
        onEnd(outcome)
        parentJob?.childEnded(this)
    }

    /** Runs once when the job has ended, before its parent hears of it. */
    protected open fun onEnd(outcome: Any?) {}

    /** Runs when the job ends after complete or resumeWith gave COMPLETING_WAITING, or after resumeWith. */
    protected open fun resumeCaller(outcome: Any?) {}

    /** Cancels the job with cause (a CancellationException when null) and then its children. */
    fun cancel(cause: Throwable?) {
        val reason = cause ?: CancellationException("Job was cancelled")
        val running = synchronized(this) {
            if (ended || cancelCause != null) return
            cancelCause = reason
            children.toList()
        }
        running.forEach { it.cancel(reason) }
        onCancel(reason)
    }

    protected open fun onCancel(cause: Throwable) {}
}

class ScopedTask(context: TaskContext, @JvmField val caller: ResumeHandle) : JobBase(context) {
    override fun resumeCaller(outcome: Any?) {
        caller.resumeWith(if (outcome is FailedResult) Failure(outcome.cause) else outcome)
    }
}

class ProducerTask(context: TaskContext, @JvmField val channel: BufferChannel) : JobBase(context) {
    init {
        cancelCause?.let(channel::close)
    }

    override fun onEnd(outcome: Any?) = channel.close((outcome as? FailedResult)?.cause)

    override fun onCancel(cause: Throwable) = channel.close(cause)
}
