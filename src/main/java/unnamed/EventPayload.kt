/* One event to be sent: its name and its encoded body. */
package unnamed

class EventPayload(@JvmField val name: String, @JvmField val body: ByteArray)
