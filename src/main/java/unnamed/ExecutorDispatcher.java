/*
 * Adapts a plain Executor to the dispatcher interface. Dispatch runs tasks on the executor, and
 * close shuts the executor down when it is an ExecutorService. Equality, hash code and string form
 * all follow the wrapped executor.
 */
package unnamed;

import java.io.Closeable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ExecutorDispatcher extends Dispatcher implements Closeable {
    public final Executor executor;

    public ExecutorDispatcher(Executor executor) {
        this.executor = executor;
        // With remove-on-cancel set, cancelled scheduled tasks leave the pool's queue at once
        // instead of staying until their delay ends.
        if (executor instanceof ScheduledThreadPoolExecutor) {
            ((ScheduledThreadPoolExecutor) executor).setRemoveOnCancelPolicy(true);
        }
    }

    @Override
    public final void dispatch(TaskContext coroutineContext, Runnable runnable) {
        try {
            this.executor.execute(runnable);
        } catch (RejectedExecutionException exception) {
            // On rejection, the job found in the coroutine context is cancelled with the rejection
            // as its cause, yet the runnable still runs on the default dispatcher.
            CancellationException cancellationException = new CancellationException("The task was rejected");
            cancellationException.initCause(exception);
            JobBase job = (JobBase) coroutineContext.find(JobKey.key);
            if (job != null) {
                job.cancel(cancellationException);
            }
            DefaultDispatchers.DEFAULT.dispatch(coroutineContext, runnable);
        }
    }

    @Override
    public final void close() {
        if (this.executor instanceof ExecutorService) {
            ((ExecutorService) this.executor).shutdown();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Two dispatchers are equal only when they wrap the same executor instance, which matches
        // the identity-based hash.
        return (obj instanceof ExecutorDispatcher) && ((ExecutorDispatcher) obj).executor == this.executor;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this.executor);
    }

    @Override
    public final String toString() {
        return this.executor.toString();
    }
}
