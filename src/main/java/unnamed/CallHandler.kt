/*
 * The channel handlers and the jobs they post. CallHandler kind 5 serves a PdfDocumentFlow's
 * requests on the flow's executor; kind 1 answers the viewer's open call with the next queued
 * DocumentSource, copied on the activity's executor, or with null when none waits.
 * CallbackMessage delivers a PDF outcome (4 success, 5 error); IndexedTask 4 closes and forgets
 * every open PdfRenderer of a flow.
 */
package unnamed

import android.graphics.pdf.PdfRenderer
import com.fendavel.tulan.MainActivity
import java.util.concurrent.Executor

class CallHandler(private val kind: Int, private val target: Any) : TwoArgFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind == 5) {
            val flow = target as PdfDocumentFlow
            (flow.executor as Executor).execute(TaskRunner(p1, flow, p2, 6))
        } else {
            val activity = target as MainActivity
            val source = activity.pendingRequests.pollFirst()
            if (source == null) (p2 as JsCallback).success(null)
            else activity.executor.execute(TaskRunner(activity, source, p2, 1))
        }
        return null
    }
}

class CallbackMessage(private val callback: JsCallback, private val code: Int, private val value: Any?) : Runnable {
    override fun run() {
        if (code == 4) callback.success(value) else callback.invoke("pdf_error", value as String, null)
    }
}

class IndexedTask(private val kind: Int, private val flow: PdfDocumentFlow) : Runnable {
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        val renderers = flow.renderers as MutableMap<Int, PdfRenderer>
        renderers.values.forEach { it.close() }
        renderers.clear()
    }
}
