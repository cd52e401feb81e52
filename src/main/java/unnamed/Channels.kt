/*
 * Named method channels between the app and the viewer. A NamedChannel on one messenger end
 * registers this end's handler under its name, and send delivers a PdfRequest with the caller's
 * JsCallback to the handler the peer end registered under the same name (nothing when none).
 */
package unnamed

interface EventSink {
    fun send(method: String, args: Any?, callback: JsCallback?)

    /** Sets this end's handler, or removes it with null. */
    fun setHandler(handler: TwoArgFunction?)
}

class NamedChannel(private val messenger: Bridge, private val name: String) : EventSink {
    override fun send(method: String, args: Any?, callback: JsCallback?) {
        (messenger.target as Bridge).handlers[name]?.invoke(PdfRequest(method, args), callback)
    }

    override fun setHandler(handler: TwoArgFunction?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}

/** One channel call: the method name and its argument. */
class PdfRequest(@JvmField val action: String, @JvmField val args: Any?)

/** The reply to one channel call: a result, or an error code, message and details. */
interface JsCallback {
    fun success(result: Any?)

    fun invoke(code: String, message: String?, details: Any?)
}
