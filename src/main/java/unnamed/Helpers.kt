/*
 * Small helpers for MainActivity and the service-connection code: a MIME type to extension pair,
 * a fixed list, null-safe equality, closing with a pending failure, a non-empty check, and the
 * typed read of a SEND intent's stream extra.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import java.io.Closeable

class MimeEntry(@JvmField val first: String, @JvmField val second: String)

object ListFactory {
    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}

object ObjectsUtil {
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b
}

object CloseableUtils {
    /** Closes the resource; with a failure pending, a close error is added to it as suppressed. */
    @JvmStatic
    fun closeFinally(resource: Closeable?, cause: Throwable?) {
        if (resource == null) return
        if (cause == null) return resource.close()
        try {
            resource.close()
        } catch (e: Throwable) {
            cause.addSuppressed(e)
        }
    }

    /** Throws IllegalArgumentException for a null or empty string. */
    @JvmStatic
    fun requireNonEmpty(value: String?) {
        require(!value.isNullOrEmpty()) { "Given String is empty or null" }
    }
}

object IntentExtras {
    /** The SEND stream extra read with the typed getter of API 33 and later. */
    @JvmStatic
    fun getStreamUri(intent: Intent): Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
}
