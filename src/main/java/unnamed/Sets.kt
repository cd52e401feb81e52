/*
 * Set helpers for Java callers, handing on to kotlin-stdlib: setOf keeps the given order.
 */
package unnamed

fun <T> setOf(vararg elements: T): Set<T> = elements.toSet()
