/* A transport backend: prepares an event for upload before it is scheduled. */
package unnamed

interface EventBackend {
    fun prepare(event: EventPayload): EventPayload
}
