/*
 * Stand-in for a device's window-layout backend, which reports the layout of each activity's
 * window. It keeps listeners per activity and hands each layout value reported for an activity
 * to that activity's listeners, each on its own executor.
 */
package unnamed

import android.app.Activity
import java.util.concurrent.Executor

class WindowLayoutBackend : LayoutSource {
    @JvmField
    val listeners = LinkedHashMap<Activity, MutableMap<Receiver, Executor>>()

    @Synchronized
    override fun addListener(activity: Activity, executor: Executor, listener: Receiver) {
        listeners.getOrPut(activity) { LinkedHashMap() }[listener] = executor
    }

    @Synchronized
    override fun removeListener(listener: Receiver) {
        listeners.values.forEach { it.remove(listener) }
    }

    /** What the device does when an activity's window layout changes. */
    fun report(activity: Activity, layout: Any?) {
        val targets = synchronized(this) { listeners[activity]?.toList().orEmpty() }
        targets.forEach { (listener, executor) -> executor.execute { listener.accept(layout) } }
    }
}
