/*
 * Takes values one at a time, such as the layout updates a listener is given.
 */
package unnamed

fun interface Receiver {
    fun accept(value: Any?)
}
