/*
 * Two suspending lambdas share this state-machine class. Kind 0 turns a PdfDocumentFlow's capacity
 * and overflow settings into a channel and starts a producer coroutine. That producer runs the
 * flow's block through a kind-1 PdfRenderFlowLambda, and everything it sends is emitted into the
 * collector. Kind 1 registers a forwarder on the tracker's layout source for an activity, then
 * suspends in awaitClose with a remover built around that forwarder. As in the other lambdas,
 * invoke runs a fresh copy made by instance.
 */
package unnamed

import android.app.Activity

// Kind 0 starts a producer for a PdfDocumentFlow and emits it into a collector;
// kind 1 forwards layout updates of an activity into a producer until it is closed.
class PdfOpenLambda : SuspendBlock,
    TwoArgFunction {

    var data: Any? = null
    var state: Int = 0

    val owner: Any?

    val target: Any?

    val kind: Int

    constructor(owner: Any?, target: Any?, continuation: ResumeHandle?, kind: Int) : super(continuation) {
        this.kind = kind
        this.owner = owner
        this.target = target
    }

    override fun invokeSuspend(result: Any?): Any? {
        val unit = UnitValue.INSTANCE
        var outcome: Any? = unit
        val suspended = SuspendState.COROUTINE_SUSPENDED
        if (this.kind == 0) {
            val label = this.state
            if (label == 0) {
                Results.throwOnFailure(result)
                val scope = this.data as TaskScope
                val collector = this.owner as ValueCollector
                val flow = this.target as PdfDocumentFlow
                val context = flow.executor as TaskContext
                var capacity = flow.nextId
                // -3 is handled exactly as -2, so it reaches the ChannelDefaults.CAPACITY branch
                // below.
                if (capacity == -3) capacity = -2
                val overflow = flow.handler as OverflowPolicy
                val block = PdfRenderFlowLambda(flow, null)
                val suspendPolicy = OverflowPolicy.SUSPEND

                val channel: BufferChannel
                // Channel choice, traced: capacity 10 with SUSPEND gives BufferChannel(10), and
                // with another policy DroppingChannel(10, policy). Int.MAX_VALUE gives
                // BufferChannel(Int.MAX_VALUE) whatever the policy. 0 gives BufferChannel(0), or a
                // single dropping slot for a non-suspend policy.
                if (capacity != -2) {
                    if (capacity != -1) {
                        channel = if (capacity != 0) {
                            if (capacity != Int.MAX_VALUE) {
                                if (overflow == suspendPolicy) BufferChannel(capacity) else DroppingChannel(capacity, overflow)
                            } else {
                                BufferChannel(Int.MAX_VALUE)
                            }
                        } else if (overflow == suspendPolicy) {
                            BufferChannel(0)
                        } else {
                            DroppingChannel(1, overflow)
                        }
                    } else {
                        // -1 is the conflated case named in the error: only SUSPEND is accepted,
                        // and it becomes one slot that drops the oldest value.
                        if (overflow != suspendPolicy) {
                            Errors.illegalArgument("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                            return null
                        }
                        channel = DroppingChannel(1, OverflowPolicy.DROP_OLDEST)
                    }
                } else if (overflow == suspendPolicy) {
                    channel = BufferChannel(ChannelDefaults.CAPACITY)
                } else {
                    channel = DroppingChannel(1, overflow)
                }

                val combined = Utils.combineContexts(scope.context(), context, true)
                val defaultDispatcher = DefaultDispatchers.DEFAULT
                // Fall back to the default dispatcher when no interceptor is present.
                val producerContext =
                    if (combined !== defaultDispatcher && combined.find(InterceptorKey.INSTANCE) == null) combined.plus(defaultDispatcher) else combined
                val producer = ProducerTask(producerContext, channel)
                // The producer starts in ATOMIC mode with the kind-1 PdfRenderFlowLambda, which
                // calls flow.produceInto on this producer to run the stored block.
                producer.start(StartMode.ATOMIC, producer, block)
                // state is set before emitAll so that a suspended emission resumes at label 1,
                // which only rethrows a failure and returns Unit.
                this.state = 1
                val emitted = FlowEmit.emitAll(collector, producer, true, this)
                if ((if (emitted !== suspended) unit else emitted) === suspended) {
                    outcome = suspended
                }
                return outcome
            }
            if (label == 1) {
                Results.throwOnFailure(result)
                return unit
            }
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        } else {
            val tracker = this.owner as LayoutTracker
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
                // The same forwarder is registered here and handed to ListenerRemover, so the
                // remover acts on exactly this listener when awaitClose ends.
                val forwarder = ChannelForwarder(1, producer)
                (tracker.source as LayoutSource).addListener(this.target as Activity, InlineExecutor(), forwarder)
                val remover = ListenerRemover(tracker, forwarder)
                this.state = 1
                // awaitClose suspends until the producer's channel closes, which also satisfies
                // produceInto's closed-channel check.
                if (FlowSupport.awaitClose(producer, remover, this) === suspended) {
                    outcome = suspended
                }
            }
            return outcome
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (this.kind == 0) {
            val instance: ResumeHandle = instance(p2 as ResumeHandle, p1 as TaskScope)
            return (instance as PdfOpenLambda).invokeSuspend(UnitValue.INSTANCE)
        } else {
            val instance: ResumeHandle = instance(p2 as ResumeHandle, p1 as ProducerTask)
            return (instance as PdfOpenLambda).invokeSuspend(UnitValue.INSTANCE)
        }
    }

    /**
     * data holds this call's argument: the TaskScope for kind 0, the ProducerTask for kind 1.
     * owner and target are copied, so the template instance stays reusable.
     */
    override fun instance(continuation: ResumeHandle, value: Any?): ResumeHandle {
        if (this.kind == 0) {
            val result = PdfOpenLambda(
                this.owner as ValueCollector, this.target as PdfDocumentFlow, continuation, 0)
            result.data = value
            return result
        } else {
            val result = PdfOpenLambda(
                this.owner as LayoutTracker, this.target as Activity, continuation, 1)
            result.data = value
            return result
        }
    }
}
