/*
 * Wraps one delegated suspending call as a restartable state machine. invoke never runs on the
 * shared instance: instance copies the constructor arguments, and kind 1 also stores the
 * ProducerTask in data. invokeSuspend then starts the copy at state 0. State 0 sets state 1 before
 * making the call, so a resumption only checks the result, and any other state is an illegal
 * resume.
 */
package unnamed

// Kind 0 collects a flow into a Bridge; kind 1 runs the owner's producer block.
class PdfRenderFlowLambda : SuspendBlock,
    TwoArgFunction {

    /**
     * Kind 0: the FlowSource to collect; kind 1: the ProducerTask, set by instance.
     */
    var data: Any? = null
    var state: Int = 0

    /**
     * Kind 0: the Receiver wrapped in the Bridge; kind 1: the PdfDocumentFlow whose produceInto
     * runs.
     */
    val source: Any?

    val kind: Int

    constructor(flow: FlowSource, source: Receiver, continuation: ResumeHandle?) : super(continuation) {
        this.kind = 0
        this.data = flow
        this.source = source
    }

    constructor(owner: PdfDocumentFlow, continuation: ResumeHandle?) : super(continuation) {
        this.kind = 1
        this.source = owner
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (this.kind == 0) {
            val instance = instance(p2 as ResumeHandle, p1 as TaskScope) as PdfRenderFlowLambda
            return instance.invokeSuspend(UnitValue.INSTANCE)
        } else {
            val instance = instance(p2 as ResumeHandle, p1 as ProducerTask) as PdfRenderFlowLambda
            return instance.invokeSuspend(UnitValue.INSTANCE)
        }
    }

    override fun instance(continuation: ResumeHandle, value: Any?): ResumeHandle {
        if (this.kind == 0) {
            return PdfRenderFlowLambda(this.data as FlowSource, this.source as Receiver, continuation)
        } else {
            return PdfRenderFlowLambda(
                this.source as PdfDocumentFlow,
                continuation
            )
                .also { lambda -> lambda.data = value }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = UnitValue.INSTANCE
        val suspended = SuspendState.COROUTINE_SUSPENDED
        if (this.kind == 0) {
            val label = this.state
            if (label != 0) {
                if (label == 1) {
                    Results.throwOnFailure(result)
                } else {
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    outcome = null
                }
            } else {
                Results.throwOnFailure(result)
                val flow = this.data as FlowSource
                // Each run makes a new Bridge around the Receiver and passes it to collect with
                // this frame as continuation.
                val bridge = Bridge(3, this.source as Receiver)
                this.state = 1
                // Only the suspend marker is passed on; any completed result of collect becomes
                // Unit.
                if (flow.collect(bridge, this) === suspended) {
                    outcome = suspended
                }
            }
            return outcome
        } else {
            val label = this.state
            if (label != 0) {
                if (label == 1) {
                    Results.throwOnFailure(result)
                } else {
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    outcome = null
                }
            } else {
                Results.throwOnFailure(result)
                val producer = this.data as ProducerTask
                val owner = this.source as PdfDocumentFlow
                this.state = 1
                // produceInto gets this lambda as continuation, so its own frame resumes back into
                // this state machine.
                if (owner.produceInto(producer, this) === suspended) {
                    outcome = suspended
                }
            }
            return outcome
        }
    }
}
