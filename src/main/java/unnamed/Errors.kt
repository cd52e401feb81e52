/*
 * Throws the standard exceptions for a broken state or a bad argument; callers that need a value
 * afterwards write an unreachable return.
 */
package unnamed

object Errors {
    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}
