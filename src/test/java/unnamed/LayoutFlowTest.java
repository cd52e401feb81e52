/*
 * The callback flow as LayoutTracker joins it: layout updates reach a listener until it is
 * removed, the flow's settings choose its channel, and a failure in the flow's block ends the
 * collecting job. Also the channels' overflow rules and ExecutorDispatcher.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Each flow here is collected on an ExecutorDispatcher around Runnable::run, so its work runs on
 * the calling thread and the assertions see results at once; only the last test uses a pool
 * thread.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutFlowTest {
    /**
     * Built but not created; it only needs to serve as the activity listeners are registered for.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A layout source that keeps the last forwarder it was given, or throws when told to. */
    private static final class CapturingSource implements LayoutSource {
        /**
         * Set by addListener and cleared by removeListener, so null here means the flow has
         * removed its listener.
         */
        Receiver forwarder;
        /**
         * When set, addListener throws it, which makes the flow's block fail.
         */
        RuntimeException failure;

        @Override
        public void addListener(Activity activity, java.util.concurrent.Executor executor, Receiver listener) {
            if (failure != null) {
                throw failure;
            }
            forwarder = listener;
        }

        @Override
        public void removeListener(Receiver listener) {
            forwarder = null;
        }
    }

    /** Collects a flow with these settings as LayoutTracker does and gives the collecting job. */
    private JobBase collect(CapturingSource source, int capacity, OverflowPolicy overflow, List<Object> into) {
        // The flow wraps a LayoutTracker over the given source, so collecting it adds a listener
        // to that source; capacity and overflow pick the channel that listener feeds.
        PdfDocumentFlow flow = new PdfDocumentFlow(
            new PdfOpenLambda(new LayoutTracker(source), activity, null, 1), EmptyContext.INSTANCE, capacity, overflow);
        JobBase job = new JobBase(new ExecutorDispatcher(Runnable::run));
        // With the inline dispatcher the collection starts before start returns, so afterwards the
        // source already holds its forwarder or the job has failed.
        job.start(StartMode.ATOMIC, job, new PdfRenderFlowLambda(flow, into::add, null));
        return job;
    }

    private static BufferChannel channelOf(CapturingSource source) {
        // The listener given to the source is a ChannelForwarder whose target is the producer
        // task; its channel is the one the flow's settings chose.
        return ((ProducerTask) ((ChannelForwarder) source.forwarder).target).channel;
    }

    @Test
    public void layoutUpdatesReachTheListenerUntilItIsRemoved() {
        WindowLayoutBackend backend = new WindowLayoutBackend();
        LayoutTracker tracker = new LayoutTracker(backend);
        Activity other = Robolectric.buildActivity(Activity.class).get();
        List<Object> received = new ArrayList<>();
        Receiver receiver = received::add;

        tracker.addListener(activity, Runnable::run, receiver);
        backend.report(activity, "wide");
        backend.report(other, "elsewhere");
        // Only reports for the registered activity reach the receiver; the one for other does not.
        backend.report(activity, "folded");
        assertEquals(List.of("wide", "folded"), received);

        // Kept before removal so the job's end can be checked afterwards.
        JobBase job = tracker.jobs.get(receiver);
        tracker.removeListener(receiver);
        backend.report(activity, "late");
        assertEquals(List.of("wide", "folded"), received);
        // Removal both unregisters from the backend and cancels the collecting job, which ends
        // with a CancellationException.
        assertTrue(backend.listeners.get(activity).isEmpty());
        assertTrue(job.ended);
        assertTrue(((FailedResult) job.state).cause instanceof CancellationException);
    }

    @Test
    public void flowSettingsChooseTheChannel() {
        // Columns are capacity, overflow, channel class, channel capacity and a dropping channel's
        // overflow: -2 and -3 with SUSPEND give a plain buffer of the default size, 0 with
        // DROP_LATEST a one-slot channel dropping the latest, -1 with SUSPEND a one-slot channel
        // dropping the oldest.
        Object[][] cases = {
            {-2, OverflowPolicy.SUSPEND, BufferChannel.class, ChannelDefaults.CAPACITY, null},
            {-3, OverflowPolicy.SUSPEND, BufferChannel.class, ChannelDefaults.CAPACITY, null},
            {0, OverflowPolicy.DROP_LATEST, DroppingChannel.class, 1, OverflowPolicy.DROP_LATEST},
            {-1, OverflowPolicy.SUSPEND, DroppingChannel.class, 1, OverflowPolicy.DROP_OLDEST},
        };
        for (Object[] c : cases) {
            CapturingSource source = new CapturingSource();
            collect(source, (Integer) c[0], (OverflowPolicy) c[1], new ArrayList<>());
            BufferChannel channel = channelOf(source);
            assertSame(c[2], channel.getClass());
            assertEquals(c[3], channel.capacity);
            if (c[4] != null) {
                assertSame(c[4], ((DroppingChannel) channel).overflow);
            }
        }

        // -1 with an overflow other than SUSPEND is refused, and the refusal ends the job with a
        // failure instead of escaping collect.
        JobBase conflated = collect(new CapturingSource(), -1, OverflowPolicy.DROP_LATEST, new ArrayList<>());
        Throwable cause = ((FailedResult) conflated.state).cause;
        assertEquals("CONFLATED capacity cannot be used with non-default onBufferOverflow", cause.getMessage());

        // describe ignores the block: -3 with SUSPEND lists no settings, while 64 with DROP_OLDEST
        // lists both.
        PdfOpenLambda block = new PdfOpenLambda(null, null, null, 1);
        assertEquals("PdfDocumentFlow[]", new PdfDocumentFlow(block, EmptyContext.INSTANCE, -3, OverflowPolicy.SUSPEND).describe());
        assertEquals("PdfDocumentFlow[capacity=64, onBufferOverflow=DROP_OLDEST]",
            new PdfDocumentFlow(block, EmptyContext.INSTANCE, 64, OverflowPolicy.DROP_OLDEST).describe());
    }

    @Test
    public void failureInsideTheFlowBlockEndsTheCollectingJob() {
        CapturingSource source = new CapturingSource();
        // addListener throws inside the flow's block, and the job ends with that very exception as
        // its cause.
        source.failure = new IllegalStateException("no window");
        JobBase job = collect(source, -2, OverflowPolicy.SUSPEND, new ArrayList<>());
        assertTrue(job.ended);
        assertSame(source.failure, ((FailedResult) job.state).cause);
    }

    @Test
    public void channelsBufferDropAndClose() {
        BufferChannel buffer = new BufferChannel(1);
        DroppingChannel dropOldest = new DroppingChannel(1, OverflowPolicy.DROP_OLDEST);
        DroppingChannel dropLatest = new DroppingChannel(1, OverflowPolicy.DROP_LATEST);
        for (BufferChannel channel : List.of(buffer, dropOldest, dropLatest)) {
            // Each channel holds one item, so "a" fills all three.
            assertTrue(channel.trySend("a"));
        }
        // When full, the buffer refuses "b"; DROP_OLDEST takes "b" and discards "a"; DROP_LATEST
        // reports success but discards "b", as the polls show.
        assertFalse(buffer.trySend("b"));
        assertTrue(dropOldest.trySend("b"));
        assertTrue(dropLatest.trySend("b"));
        assertEquals("b", dropOldest.poll(() -> { }));
        assertEquals("a", dropLatest.poll(() -> { }));

        List<String> woken = new ArrayList<>();
        // An empty channel returns COROUTINE_SUSPENDED and keeps the callback, which close then
        // runs.
        assertSame(SuspendState.COROUTINE_SUSPENDED, dropLatest.poll(() -> woken.add("receiver")));
        buffer.close(null);
        dropLatest.close(null);
        assertEquals(List.of("receiver"), woken);
        // A closed buffer refuses sends but still hands out what it held, then answers CLOSED.
        assertFalse(buffer.trySend("c"));
        assertEquals("a", buffer.poll(() -> { }));
        assertSame(BufferChannel.CLOSED, buffer.poll(() -> { }));
    }

    @Test
    public void executorDispatcherRunsOnItsExecutorAndCancelsTheJobWhenRejected() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ExecutorDispatcher dispatcher = new ExecutorDispatcher(executor);
        // Dispatchers compare equal, with equal hashes, exactly when they wrap the same executor.
        assertEquals(new ExecutorDispatcher(executor), dispatcher);
        assertEquals(new ExecutorDispatcher(executor).hashCode(), dispatcher.hashCode());
        assertNotEquals(new ExecutorDispatcher(Runnable::run), dispatcher);

        List<String> threads = new ArrayList<>();
        // Counts both blocks: the one run by the pool and the one dispatched after the shutdown.
        CountDownLatch ran = new CountDownLatch(2);
        dispatcher.dispatch(EmptyContext.INSTANCE, () -> {
            threads.add(Thread.currentThread().getName());
            ran.countDown();
        });
        // close shuts the wrapped executor down, so the next dispatch is rejected.
        dispatcher.close();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        ProducerTask job = new ProducerTask(EmptyContext.INSTANCE, new BufferChannel(1));
        // The rejected block still runs, on a thread named pooled-dispatcher, and the job in the
        // context gets its channel closed with a CancellationException caused by the
        // RejectedExecutionException.
        dispatcher.dispatch(job.getContext(), () -> {
            threads.add(Thread.currentThread().getName());
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(threads.get(0).startsWith("pool-"));
        assertEquals("pooled-dispatcher", threads.get(1));
        assertTrue(job.channel.closeCause instanceof CancellationException);
        assertTrue(job.channel.closeCause.getCause() instanceof RejectedExecutionException);

        // a collecting job on the shut-down executor is cancelled and still ends
        LayoutTracker tracker = new LayoutTracker(new WindowLayoutBackend());
        Receiver receiver = value -> { };
        tracker.addListener(activity, executor, receiver);
        JobBase collecting = tracker.jobs.get(receiver);
        // The collection is rejected by the shut-down executor; the loop waits up to 5 seconds,
        // 500 x 10 ms, for the job to end.
        for (int i = 0; i < 500 && !collecting.ended; i++) {
            Thread.sleep(10);
        }
        assertTrue(((FailedResult) collecting.state).cause instanceof CancellationException);
    }
}
