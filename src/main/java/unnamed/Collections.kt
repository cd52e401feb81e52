/*
 * Collection helpers for Java callers, handing on to kotlin-stdlib. joinToString has the shape of
 * a compiled call with defaults: null prefix and postfix are empty, and the last argument is the
 * call site's mask of defaulted arguments, which changes nothing here.
 */
package unnamed

fun joinToString(
    items: Iterable<*>, separator: CharSequence, prefix: CharSequence?, postfix: CharSequence?,
    transform: ((Any?) -> CharSequence)?, @Suppress("UNUSED_PARAMETER") mask: Int,
): String = items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)

fun <T> last(list: List<T>): T = list.last()
