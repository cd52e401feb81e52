/*
 * A function of two untyped arguments: the shape of the suspending lambdas (receiver and
 * continuation) and of channel handlers (request and callback).
 */
package unnamed

fun interface TwoArgFunction {
    fun invoke(p1: Any?, p2: Any?): Any?
}
