/*
 * The receiving end of a flow: emit is called once for each value, in order.
 */
package unnamed

interface ValueCollector {
    fun emit(value: Any?)
}
