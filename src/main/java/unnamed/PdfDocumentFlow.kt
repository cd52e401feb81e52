/*
 * Serves PDF pages over a named method channel and, in its other form, runs a buffered
 * callback-based flow. openDocument opens a file read-only and stores its PdfRenderer under a
 * fresh id, and renderPage looks that id up to rasterize one page to PNG bytes. In flow form,
 * collect runs a PdfOpenLambda that builds a channel from the stored capacity and overflow policy.
 * produceInto then invokes the stored block. The fields serve both forms, so each method fits only
 * the kind that set them.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.PdfRenderer.Page
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.concurrent.Executors

// Kind 1 is the PDF channel plugin; kind 0 holds the state of a callback-based flow
// (context, capacity, overflow policy and producer block) in the same fields.
class PdfDocumentFlow : FlowSource {

    @JvmField
    var kind: Int

    /**
     * Kind 1: a single-thread executor; kind 0: the TaskContext combined into the producer's
     * context.
     */
    @JvmField
    val executor: Any

    @JvmField
    val handler: Any

    /**
     * Kind 1: open renderers keyed by document id; kind 0: the producer block that produceInto
     * invokes.
     */
    @JvmField
    val renderers: Serializable

    /**
     * Kind 1: the PDF channel; kind 0: the producer block.
     */
    @JvmField
    val channel: Any

    /**
     * Kind 1: the last document id handed out; kind 0: the requested channel capacity.
     */
    @JvmField
    var nextId: Int = 0

    constructor(messenger: Bridge) {
        kind = 1
        executor = Executors.newSingleThreadExecutor()
        handler = Handler(Looper.getMainLooper())
        renderers = LinkedHashMap<Int, PdfRenderer>()
        val channel = NamedChannel(messenger, "edrawings/pdf")
        channel.setHandler(CallHandler(5, this))
        this.channel = channel
    }

    constructor(block: PdfOpenLambda, context: TaskContext, capacity: Int, overflow: OverflowPolicy) {
        kind = 0
        executor = context
        nextId = capacity
        handler = overflow
        renderers = block
        channel = block
    }

    /**
     * If the block finishes without suspending, complete() gives the task's final state.
     * COMPLETING_WAITING means children still run, so suspension is reported; a FailedResult
     * rethrows its cause; a PendingStateBox is unwrapped. Any other outcome becomes Unit.
     */
    override fun collect(collector: ValueCollector, continuation: ResumeHandle): Any? {
        var box: PendingStateBox? = null
        val block = PdfOpenLambda(collector, this, null, 0)
        val task: JobBase = ScopedTask((continuation as ResumeHandleBase).context!!, continuation as SuspendBlock)
        var result: Any?
        try {
            Arity.check(2, block)
            result = block.invoke(task, task)
        } catch (e: Throwable) {
            result = FailedResult(e, false)
        }
        val suspended = SuspendState.COROUTINE_SUSPENDED
        var outcome: Any?
        if (result !== suspended) {
            outcome = task.complete(result)
            if (outcome !== FlowSupport.COMPLETING_WAITING) {
                if (outcome is FailedResult) {
                    throw outcome.cause
                }
                if (outcome is PendingStateBox) {
                    box = outcome
                }
                if (box != null) {
                    val state = box.state
                    if (state != null) {
                        outcome = state
                    }
                }
            } else {
                outcome = suspended
            }
        } else {
            outcome = suspended
        }
        return if (outcome !== suspended) UnitValue.INSTANCE else outcome
    }

    /**
     * On label 0 it saves the scope, sets label 1 and calls the stored block, and a resumption
     * re-enters at label 1 with the saved scope. After the block returns, the producer's channel
     * must already be closed, otherwise the awaitClose error is raised.
     */
    fun produceInto(scope: ProducerTask, continuation: ResumeHandle): Any? {
        var producer = scope
        // Reuse the continuation frame when resuming, otherwise start a new one.
        val frame = if (continuation is ProduceContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            ProduceContinuation(this, continuation as ResumeHandleBase)
        }
        val result = frame.result
        val label = frame.label
        val unit = UnitValue.INSTANCE
        if (label != 0) {
            if (label != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            producer = frame.savedScope
            Results.throwOnFailure(result)
        } else {
            Results.throwOnFailure(result)
            frame.savedScope = producer
            frame.label = 1
            val invoked = (renderers as PdfOpenLambda).invoke(producer, frame)
            val suspended = SuspendState.COROUTINE_SUSPENDED
            if ((if (invoked !== suspended) unit else invoked) === suspended) {
                return suspended
            }
        }
        if (producer.channel.isClosed()) {
            return unit
        }
        Errors.illegalState("'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\nOtherwise, a callback/listener may leak in case of external cancellation.\nSee callbackFlow API documentation for the details.")
        return null
    }

    @Throws(IOException::class)
    fun openDocument(path: String): Map<String, Any>? {
        val file = File(path)
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        @Suppress("NewApi") val renderer = try {
            PdfRenderer(pfd)
        } catch (e: Exception) {
            pfd.close()          // release the fd if the renderer could not be created
            throw e
        }

        @Suppress("NewApi") val pageCount = renderer.pageCount
        // An empty document is closed at once and never gets an id.
        if (pageCount == 0) {
            @Suppress("NewApi") renderer.close()
            Errors.illegalArgument("PDF has no pages")
            return null
        }

        // Pre-increment makes ids start at 1: with nextId 0, a 12-page file returns {id=1,
        // pages=12}.
        val id = ++nextId
        (renderers as LinkedHashMap<Int, PdfRenderer>)[id] = renderer
        return mapOf("id" to id, "pages" to pageCount)
    }

    fun renderPage(id: Int, pageIndex: Int): ByteArray {
        val renderer = (renderers as LinkedHashMap<Int, PdfRenderer>).getValue(id)
        @Suppress("NewApi") val page = renderer.openPage(pageIndex)
        // use closes the page even if rendering throws, because PdfRenderer allows only one open
        // page at a time.
        return page.use {
            // The longer side becomes 1800 px: a 600×800 page gives scale 2.25 and a 1350×1800
            // bitmap. coerceAtLeast keeps each side at least 1.
            val scale = 1800.0 / maxOf(page.width, page.height)
            val bmp = Bitmap.createBitmap(
                Utils.roundToInt(page.width * scale).coerceAtLeast(1),
                Utils.roundToInt(page.height * scale).coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
            try {
                // Filling with white first keeps areas the page leaves undrawn from being
                // transparent in the PNG.
                bmp.eraseColor(Color.WHITE)
                @Suppress("NewApi") page.render(bmp, null, null, Page.RENDER_MODE_FOR_DISPLAY)
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.toByteArray()
            } finally {
                // The bytes are already copied out, so recycling here frees the pixels on success
                // and failure alike.
                bmp.recycle()
            }
        }
    }

    /**
     * Lists only non-default settings: EmptyContext, capacity -3 and SUSPEND give
     * "PdfDocumentFlow[]", while capacity 64 alone gives "PdfDocumentFlow[capacity=64]".
     */
    fun describe(): String {
        val overflow = handler as OverflowPolicy
        val capacity = nextId
        val propertyList = ArrayList<String>(4)
        val context = executor as TaskContext
        if (context !== EmptyContext.INSTANCE) {
            propertyList.add("context=$context")
        }
        if (capacity != -3) {
            propertyList.add("capacity=$capacity")
        }
        if (overflow != OverflowPolicy.SUSPEND) {
            propertyList.add("onBufferOverflow=$overflow")
        }
        return javaClass.simpleName + "[" + propertyList.joinToString(", ") + "]"
    }

    override fun toString(): String {
        return when (kind) {
            0 -> "block[" + (renderers as PdfOpenLambda) + "] -> " + describe()
            else -> super.toString()
        }
    }
}
