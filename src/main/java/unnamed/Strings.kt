/*
 * String helpers for Java callers, handing on to kotlin-stdlib.
 */
package unnamed

fun trim(text: CharSequence): CharSequence = text.trim()

fun substringAfterLast(text: String, delimiter: Char, missing: String): String =
    text.substringAfterLast(delimiter, missing)

fun isBlank(text: CharSequence): Boolean = text.isBlank()

fun split(text: CharSequence, delimiter: String): List<String> = text.split(delimiter)
