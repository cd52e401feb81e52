/*
 * Handles two messages posted to the supervisor's handler, each carrying a ServiceKey in
 * message.obj. Message 0 releases an entry with no remaining services: it unbinds the entry if
 * still bound, then removes it from the shared map. Message 1 fires when a bind is still waiting
 * in status 3: it logs the timeout and forces a disconnect. Both run while holding the lock on
 * supervisor.connections, the same map the supervisor uses, so lookup and removal cannot
 * interleave with other access. Any other message code returns false, so the Handler falls back to
 * its own handling.
 */
package unnamed;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class ConnectionTimeoutHandler implements Handler.Callback {
    public final ConnectionSupervisor supervisor;

    public ConnectionTimeoutHandler(ConnectionSupervisor connectionSupervisor) {
        this.supervisor = connectionSupervisor;
    }

    // android.os.Handler.Callback
    @Override
    public final boolean handleMessage(Message message) {
        ConnectionSupervisor connectionSupervisor;
        int what = message.what;
        // An entry is dropped only when no services remain on it; a state that gained clients
        // again before this message ran is left in place.
        if (what == 0) {
            connectionSupervisor = this.supervisor;
            synchronized (connectionSupervisor.connections) {
                ServiceKey key = (ServiceKey) message.obj;
                ConnectionState state = connectionSupervisor.connections.get(key);
                if (state != null && state.services.isEmpty()) {
                    if (state.bound) {
                        // unbind the idle connection and drop its pending timeout
                        ServiceKey stateKey = state.serviceKey;
                        ConnectionSupervisor owner = state.supervisor;
                        owner.handler.removeMessages(1, stateKey);
                        owner.connectionTracker.unbindService(owner.context, state);
                        state.bound = false;
                        state.status = 2;
                    }
                    connectionSupervisor.connections.remove(key);
                }
            }
            return true;
        } else if (what != 1) {
            return false;
        } else {
            connectionSupervisor = this.supervisor;
            synchronized (connectionSupervisor.connections) {
                ServiceKey key = (ServiceKey) message.obj;
                ConnectionState state = connectionSupervisor.connections.get(key);
                // Only a connection still in status 3 counts as timed out; if a callback already
                // moved it to another status, the message does nothing.
                if (state != null && state.status == 3) {
                    String keyString = String.valueOf(key);
                    // 47 is the length of the fixed prefix, so the builder holds the whole message
                    // without growing.
                    StringBuilder stringBuilder = new StringBuilder(keyString.length() + 47);
                    stringBuilder.append("Timeout waiting for ServiceConnection callback ");
                    stringBuilder.append(keyString);
                    Log.e("GmsClientSupervisor", stringBuilder.toString(), new Exception());
                    ComponentName componentName = state.componentName;
                    // Without a known component, a placeholder is built from the key's package
                    // name with class "unknown", after requireNonEmpty is applied to that name.
                    if (componentName == null) {
                        String packageName = key.packageName;
                        CloseableUtils.requireNonEmpty(packageName);
                        componentName = new ComponentName(packageName, "unknown");
                    }
                    // Reporting a disconnect runs the state's own disconnect handling as if the
                    // connection had been lost.
                    state.onServiceDisconnected(componentName);
                }
            }
            return true;
        }
    }
}
