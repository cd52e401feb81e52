/*
 * Stand-in for the remote event-upload service, which can't be reached here: prepare hands back
 * the payload as it is, and nothing is uploaded.
 */
package unnamed

open class StandardEventBackend : EventBackend {
    override fun prepare(event: EventPayload): EventPayload = event
}
