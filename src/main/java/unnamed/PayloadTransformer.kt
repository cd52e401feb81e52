/*
 * A plain type that the event scheduler's TaskRunner constructor takes and does not keep; it also
 * holds the application context, set by MainActivity, for toast, which shows a short Toast from
 * any thread by posting it to the main thread.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class PayloadTransformer {
    companion object {
        @JvmField
        var appContext: Context? = null

        @JvmStatic
        fun toast(message: String) {
            val context = appContext ?: return
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }
}
