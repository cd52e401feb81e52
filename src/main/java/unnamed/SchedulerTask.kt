/*
 * Scheduling work run through the scheduler's guard, chosen by kind. Kind 0 stores the event
 * under its context in the scheduler's store, where scheduled events wait.
 */
package unnamed

class SchedulerTask(
    private val scheduler: TransportScheduler,
    private val context: TransportContext,
    private val event: EventPayload,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind == 0) scheduler.store.getOrPut(context) { ArrayList() }.add(event)
    }
}
