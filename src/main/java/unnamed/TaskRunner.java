/*
 * Runs one of several jobs chosen by type, with up to three untyped arguments that each case casts
 * to what it needs. Type 0 hands an event to a registered transport backend and schedules it. Type
 * 1 copies an incoming document, then reposts itself on the UI thread as type 2 on success or type
 * 3 on failure. Any other type serves a PDF request and posts the outcome through the flow's
 * handler. Cases 1 to 3 form a chain, so the argument order for types 2 and 3 must match what case
 * 1 builds.
 */
package unnamed;

import android.graphics.pdf.PdfRenderer;
import android.os.Handler;

import com.fendavel.tulan.MainActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public final class TaskRunner implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunner(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Stores the scheduler, context and payload in the slots case 0 reads; type is fixed at 0 and
     * the transformer is not kept.
     */
    public TaskRunner(TransportScheduler transportScheduler, TransportContext transportContext, PayloadTransformer transformer, EventPayload eventPayload) {
        this.type = 0;
        this.first = transportScheduler;
        this.second = transportContext;
        this.third = eventPayload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                TransportScheduler scheduler = (TransportScheduler) this.first;
                TransportContext context = (TransportContext) this.second;
                String backendName = context.backendName;
                EventPayload event = (EventPayload) this.third;
                Logger logger = TransportScheduler.logger;
                try {
                    // The backend is looked up by the context's backend name; a missing entry only
                    // logs a warning, so the event goes no further.
                    EventBackend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                    } else {
                        // The backend prepares the payload before it is wrapped in a SchedulerTask
                        // and run through the scheduler's guard; any exception here is caught
                        // below and logged by its message only.
                        EventPayload prepared = backend.prepare(event);
                        scheduler.guard.runGuarded(new SchedulerTask(scheduler, context, prepared, 0));
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.first;
                DocumentSource source = (DocumentSource) this.second;
                JsCallback callback = (JsCallback) this.third;
                try {
                    // The copy runs on the calling thread; only the callback is moved to the UI
                    // thread, as a type 2 runner built from (activity, file, callback).
                    File file = mainActivity.copyToCache(source);
                    mainActivity.runOnUiThread(new TaskRunner(mainActivity, file, callback, 2));
                } catch (Exception e) {
                    String message;
                    // A SecurityException gets a fixed permission message; other failures use the
                    // exception message, or a fixed fallback when it is null. The result is posted
                    // as type 3 with (activity, callback, message).
                    if (e instanceof SecurityException) {
                        message = "文件管理器未授予读取权限。";
                    } else {
                        message = e.getMessage();
                        if (message == null) {
                            message = "无法读取传入文件。";
                        }
                    }
                    mainActivity.runOnUiThread(new TaskRunner(mainActivity, callback, message, 3));
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.first;
                File file = (File) this.second;
                JsCallback callback = (JsCallback) this.third;
                // The activity may be destroyed between posting and running, and then no callback
                // is made.
                if (mainActivity.isDestroyed()) {
                    // nobody will consume the copy any more, so remove it and its folder
                    file.delete();
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.delete();
                    }
                } else {
                    callback.success(file.getAbsolutePath());
                }
                return;
            }
            case 3:
                MainActivity mainActivity = (MainActivity) this.first;
                JsCallback jsCallback = (JsCallback) this.second;
                String message = (String) this.third;
                // A destroyed activity gets no error callback; otherwise the message is delivered
                // under the "open_file" tag with a null third argument.
                if (!mainActivity.isDestroyed()) {
                    jsCallback.invoke("open_file", message, null);
                    return;
                }
                return;
            default:
                PdfRequest request = (PdfRequest) this.first;
                PdfDocumentFlow pdfDocumentFlow = (PdfDocumentFlow) this.second;
                Handler handler = (Handler) pdfDocumentFlow.handler;
                JsCallback callback = (JsCallback) this.third;
                Object result = null;
                try {
                    // The action chooses the work: "open" takes a path string, "page" takes a
                    // two-element list of Integers, and any other action treats args as an Integer
                    // renderer id to close.
                    String action = request.action;
                    Object args = request.args;
                    if (action.equals("open")) {
                        // The getClass calls throw NullPointerException on null args or list
                        // items, which sends the request to the error path.
                        args.getClass();
                        result = pdfDocumentFlow.openDocument((String) args);
                    } else if (action.equals("page")) {
                        args.getClass();
                        List list = (List) args;
                        Object firstValue = list.get(0);
                        firstValue.getClass();
                        int i = ((Integer) firstValue).intValue();
                        Object secondValue = list.get(1);
                        secondValue.getClass();
                        // For example, args [3, 0] calls renderPage(3, 0).
                        result = pdfDocumentFlow.renderPage(i, ((Integer) secondValue).intValue());
                    } else {
                        LinkedHashMap linkedHashMap = (LinkedHashMap) pdfDocumentFlow.renderers;
                        args.getClass();
                        // The renderer is removed from the map before it is closed, so a repeated
                        // close finds nothing and does nothing; result stays null for this action.
                        PdfRenderer renderer = (PdfRenderer) linkedHashMap.remove((Integer) args);
                        if (renderer != null) {
                            renderer.close();
                        }
                    }
                    // Success posts code 4 with the result, which is null for a close; any
                    // exception posts code 5 with a fixed message, and a SecurityException gets
                    // its own password message.
                    handler.post(new CallbackMessage(callback, 4, result));
                } catch (Exception e) {
                    handler.post(new CallbackMessage(callback, 5, e instanceof SecurityException ? "PDF 受密码保护。" : "无法读取 PDF 文件或页面。"));
                }
                return;
        }
    }
}
