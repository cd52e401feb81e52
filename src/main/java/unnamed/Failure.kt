/*
 * A failed outcome carried where a value is expected: a continuation is resumed with it, and
 * ResultUtils and Results tell it apart from a value.
 */
package unnamed

class Failure(@JvmField val exception: Throwable)

object ResultUtils {
    /** The exception of a Failure, or null for any other value. */
    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? Failure)?.exception
}

object Results {
    /** Rethrows the exception of a Failure; any other value passes. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }
}
