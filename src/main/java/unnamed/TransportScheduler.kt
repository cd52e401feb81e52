/*
 * Schedules transport events: backends registered by name, a guard that runs scheduling tasks
 * under one lock, and the store where scheduled events wait, a list for each transport context.
 */
package unnamed

import java.util.logging.Logger

class TransportScheduler {
    @JvmField val backendRegistry: MutableMap<String, EventBackend> = HashMap()
    @JvmField val store: MutableMap<TransportContext, MutableList<EventPayload>> = HashMap()
    @JvmField val guard = Guard()

    class Guard {
        fun runGuarded(task: Runnable) = synchronized(this) { task.run() }
    }

    companion object {
        @JvmField val logger: Logger = Logger.getLogger(TransportScheduler::class.java.name)
    }
}
