/*
 * Keeps one ConnectionState for each ServiceKey. The connections map is also the lock that the
 * states and the timeout handler hold; the handler runs ConnectionTimeoutHandler on the given
 * looper, and the tracker unbinds a connection through the context.
 */
package unnamed

import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper

class ConnectionSupervisor(@JvmField val context: Context, looper: Looper) {
    @JvmField val connections: MutableMap<ServiceKey, ConnectionState> = HashMap()
    @JvmField val handler = Handler(looper, ConnectionTimeoutHandler(this))
    @JvmField val connectionTracker = Tracker()

    class Tracker {
        fun unbindService(context: Context, connection: ServiceConnection) = context.unbindService(connection)
    }
}
