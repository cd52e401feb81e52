/*
 * A document handed to the app, its Uri and the MIME type the intent gave (may be null), and the
 * thread-safe queue where such documents wait in arrival order (addLast, pollFirst gives the next
 * or null).
 */
package unnamed

import android.net.Uri
import java.util.concurrent.ConcurrentLinkedDeque

class DocumentSource(@JvmField val uri: Uri, @JvmField val mimeType: String?)

class PendingQueue : ConcurrentLinkedDeque<DocumentSource>()
