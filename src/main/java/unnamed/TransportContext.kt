/*
 * A transport context: the name of the backend that carries its events. Equal by value, so it
 * keys the scheduler's store.
 */
package unnamed

data class TransportContext(@JvmField val backendName: String)
