/*
 * TaskRunner type 0: a registered backend's prepared event is stored under its context; a missing
 * backend or a failure while scheduling is only logged.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test runs one TaskRunner synchronously on a fresh scheduler, then checks the store and the
 * lines the static logger received.
 */
public class TransportSchedulerTest {
    private final TransportScheduler scheduler = new TransportScheduler();
    private final EventPayload event = new EventPayload("open", new byte[] {1});
    private final List<String> logged = new ArrayList<>();
    /**
     * Keeps only message text, so the tests compare exact log lines.
     */
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    /**
     * The logger is static and shared, so the handler is removed after each test and no test sees
     * another's lines.
     */
    @Before public void listen() { TransportScheduler.logger.addHandler(capture); }

    @After public void stopListening() { TransportScheduler.logger.removeHandler(capture); }

    private void schedule(String backendName) {
        new TaskRunner(scheduler, new TransportContext(backendName), new PayloadTransformer(), event).run();
    }

    @Test public void registeredBackendStoresThePreparedEvent() {
        scheduler.backendRegistry.put("cct", new StandardEventBackend());
        schedule("cct");
        // Looked up with a new context of the same name, so the entry is found by value, and
        // nothing is logged on success.
        assertEquals(List.of(event), scheduler.store.get(new TransportContext("cct")));
        assertTrue(logged.isEmpty());
    }

    @Test public void missingBackendIsOnlyWarned() {
        schedule("none");
        // A missing backend stores nothing and logs one warning naming it.
        assertEquals(List.of("Transport backend 'none' is not registered"), logged);
        assertTrue(scheduler.store.isEmpty());
    }

    @Test public void failureWhileSchedulingIsLogged() {
        scheduler.backendRegistry.put("cct", new StandardEventBackend() {
            // Throwing in prepare shows the failure is caught and logged with its message
            // appended, not thrown from run.
            @Override public EventPayload prepare(EventPayload e) { throw new IllegalStateException("boom"); }
        });
        schedule("cct");
        assertEquals(List.of("Error scheduling event boom"), logged);
        assertTrue(scheduler.store.isEmpty());
    }
}
