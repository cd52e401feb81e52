/*
 * One service connection shared by its clients' ServiceConnections. It records the component and
 * the status (1 connected, 2 disconnected, 3 binding) under the supervisor's lock and tells each
 * client when the service connects or disconnects.
 */
package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class ConnectionState(@JvmField val supervisor: ConnectionSupervisor, @JvmField val serviceKey: ServiceKey) :
    ServiceConnection {
    @JvmField val services: MutableSet<ServiceConnection> = LinkedHashSet()
    @JvmField var bound = false
    @JvmField var status = 2
    @JvmField var componentName: ComponentName? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) = update(name, 1) {
        it.onServiceConnected(name, service)
    }

    override fun onServiceDisconnected(name: ComponentName?) = update(name, 2) { it.onServiceDisconnected(name) }

    private inline fun update(name: ComponentName?, newStatus: Int, tell: (ServiceConnection) -> Unit) {
        synchronized(supervisor.connections) {
            componentName = name
            status = newStatus
            services.toList().forEach(tell)
        }
    }
}
