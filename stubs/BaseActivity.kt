/*
 * Stand-in for the host activity of the UI engine that draws the viewer in the shipped app. It
 * holds both ends of the messenger from its construction: appEnd, which onCreate hands to
 * configure before it returns, and viewerEnd, where a caller (the start example, the tests) plays
 * the viewer. No view, no resource.
 */
package unnamed

import android.app.Activity
import android.os.Bundle

open class BaseActivity : Activity() {
    @JvmField
    val appEnd = Bridge(0, null)

    @JvmField
    val viewerEnd = Bridge(0, appEnd)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configure(appEnd)
    }

    open fun configure(messenger: Bridge) {}
}
