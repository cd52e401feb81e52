/*
 * Kind 3 is a ValueCollector that hands each emitted value to its Receiver. Kind 0 is one end of a
 * messenger between the app and the viewer: it keeps this end's channel handlers by channel name,
 * and its target is the peer end (building an end with a peer links the peer back to it).
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

class Bridge(kind: Int, @JvmField var target: Any?) : ValueCollector {
    /** Kind 0: the handlers registered on this end, by channel name. */
    @JvmField
    val handlers = ConcurrentHashMap<String, TwoArgFunction>()

    init {
        if (kind == 0) (target as Bridge?)?.target = this
    }

    override fun emit(value: Any?) = (target as Receiver).accept(value)
}
