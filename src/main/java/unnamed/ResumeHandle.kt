/*
 * Continuations. A ResumeHandle is resumed once with a step's outcome, a value or a Failure.
 * ResumeHandleBase is a suspending function's frame: resuming runs invokeSuspend and, unless that
 * suspends again, resumes the completion with its outcome, a throw becoming a Failure.
 * SuspendBlock is a suspending lambda whose instance makes the frame for one call.
 */
package unnamed

import java.io.Serializable

interface ResumeHandle {
    val context: TaskContext?

    fun resumeWith(result: Any?)
}

abstract class ResumeHandleBase(@JvmField val completion: ResumeHandle?) : ResumeHandle, Serializable {
    override val context: TaskContext?
        get() = completion?.context

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) {
        val outcome = try {
            invokeSuspend(result)
        } catch (e: Throwable) {
            Failure(e)
        }
        if (outcome !== SuspendState.COROUTINE_SUSPENDED) {
            completion!!.resumeWith(outcome)
        }
    }
}

abstract class SuspendBlock(completion: ResumeHandle?) : ResumeHandleBase(completion) {
    abstract fun instance(continuation: ResumeHandle, value: Any?): ResumeHandle
}

/** produceInto's frame: resuming re-enters produceInto with the flag bit set on label. */
class ProduceContinuation(@JvmField val flow: PdfDocumentFlow, caller: ResumeHandleBase) : ResumeHandleBase(caller) {
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    lateinit var savedScope: ProducerTask

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return flow.produceInto(savedScope, this)
    }
}

enum class SuspendState { COROUTINE_SUSPENDED }

class UnitValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE: Unit = Unit
    }
}

object Arity {
    /** Fails as a cast would when block is not a function of that many arguments. */
    @JvmStatic
    fun check(arity: Int, block: Any?) {
        if (arity != 2 || block !is TwoArgFunction) {
            throw ClassCastException("$block cannot be cast to a function of arity $arity")
        }
    }
}
