/*
 * ConnectionTimeoutHandler on the supervisor's handler: message 0 unbinds and drops idle states,
 * message 1 disconnects states still binding, any other code is not handled.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test builds ConnectionState entries by hand, registers them in the supervisor's connections
 * map and runs messages through its handler on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTimeoutHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the main looper so that post can run the handler by idling that looper.
     */
    private final ConnectionSupervisor supervisor = new ConnectionSupervisor(app, Looper.getMainLooper());

    static class Client implements ServiceConnection {
        /**
         * Records each disconnect so the tests can check which component name a client was given.
         */
        final List<ComponentName> lost = new ArrayList<>();
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
        @Override public void onServiceDisconnected(ComponentName name) { lost.add(name); }
    }

    private ConnectionState state(String pkg, int status, ServiceConnection client) {
        ServiceKey key = new ServiceKey(pkg, pkg + ".Service");
        ConnectionState state = new ConnectionState(supervisor, key);
        state.status = status;
        if (client != null) state.services.add(client);
        // Registered under its key, the same key that post puts in the message as its object.
        supervisor.connections.put(key, state);
        return state;
    }

    private void post(int what, ServiceKey key) {
        supervisor.handler.sendMessage(Message.obtain(supervisor.handler, what, key));
        // Runs the posted message, and anything else due now, on the test thread before post
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void message0UnbindsAndDropsIdleStates() {
        ConnectionState idle = state("a.b", 3, null);
        // Bound through the application so that Robolectric records the unbind message 0 is
        // expected to make.
        app.bindService(new Intent().setClassName("a.b", "a.b.Service"), idle, Context.BIND_AUTO_CREATE);
        idle.bound = true;
        // A pending message 1 for the same key, due in a minute; message 0 must remove it, as
        // hasMessages checks below.
        supervisor.handler.sendMessageDelayed(Message.obtain(supervisor.handler, 1, idle.serviceKey), 60_000);
        ConnectionState used = state("c.d", 1, new Client());
        used.bound = true;

        post(0, idle.serviceKey);
        post(0, used.serviceKey);

        assertEquals(List.of(idle), shadowOf(app).getUnboundServiceConnections());
        assertFalse(supervisor.handler.hasMessages(1, idle.serviceKey));
        assertFalse(idle.bound);
        // The idle state ends unbound, with status 2, and leaves the map, while the state with a
        // client and status 1 keeps its binding and its entry.
        assertEquals(2, idle.status);
        assertEquals(List.of(used), new ArrayList<>(supervisor.connections.values()));
        assertTrue(used.bound);
    }

    @Test public void message1DisconnectsStatesStillBinding() {
        Client unknown = new Client(), known = new Client(), connected = new Client();
        ConnectionState waiting = state("a.b", 3, unknown);
        ConnectionState named = state("c.d", 3, known);
        named.componentName = new ComponentName("c.d", "c.d.Service");
        ConnectionState done = state("e.f", 1, connected);

        post(1, waiting.serviceKey);
        post(1, named.serviceKey);
        post(1, done.serviceKey);

        // A state still binding with no component name gives its client one built from the package
        // and "unknown".
        assertEquals(List.of(new ComponentName("a.b", "unknown")), unknown.lost);
        assertEquals(List.of(named.componentName), known.lost);
        assertTrue(connected.lost.isEmpty());
        assertEquals(2, waiting.status);
        assertEquals(1, done.status);
        // One log line under that tag for each of the two states disconnected.
        assertEquals(2, ShadowLog.getLogsForTag("GmsClientSupervisor").size());
    }

    @Test public void otherCodesAreNotHandled() {
        // handleMessage is called directly, so a message with no target is enough; false means
        // code 7 is left unhandled.
        assertFalse(new ConnectionTimeoutHandler(supervisor).handleMessage(Message.obtain(null, 7)));
    }
}
