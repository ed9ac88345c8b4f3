/*
 * Joins two futures into one ScheduledFuture. The result, completion state, cancellation and
 * listeners come from the FutureState, while delay and ordering come from the wrapped
 * ScheduledFuture. cancel keeps the two in step by cancelling the scheduled task only after the
 * FutureState accepts the cancel.
 */
package unnamed;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ForwardingScheduledFuture extends DelegatingObject implements ScheduledFuture, Listener, Future {
    public final FutureState delegateFuture;
    public final ScheduledFuture scheduledFuture;

    public ForwardingScheduledFuture(FutureState delegateFuture, ScheduledFuture scheduledFuture) {
        this.delegateFuture = delegateFuture;
        this.scheduledFuture = scheduledFuture;
    }

    public final boolean cancelDelegate(boolean mayInterrupt) {
        return this.delegateFuture.cancel(mayInterrupt);
    }

    @Override
    public final boolean cancel(boolean mayInterrupt) {
        // When the FutureState refuses the cancel, the scheduled task is left running and false is
        // returned.
        boolean cancelled = cancelDelegate(mayInterrupt);
        if (cancelled) {
            this.scheduledFuture.cancel(mayInterrupt);
        }
        return cancelled;
    }

    @Override
    public final int compareTo(Object other) {
        // Ordering compares scheduling delays; other must be a Delayed, or the cast throws
        // ClassCastException.
        Delayed delayed = (Delayed) other;
        return this.scheduledFuture.compareTo(delayed);
    }

    /**
     * Exposes the FutureState, not the ScheduledFuture, as the forwarding target.
     */
    @Override
    public final Object delegate() {
        return this.delegateFuture;
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        this.delegateFuture.addListener(runnable, executor);
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        return this.delegateFuture.get();
    }

    /**
     * The delay reflects the scheduled task, even after the FutureState has completed.
     */
    @Override
    public final long getDelay(TimeUnit timeUnit) {
        return this.scheduledFuture.getDelay(timeUnit);
    }

    @Override
    public final boolean isCancelled() {
        return this.delegateFuture.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return this.delegateFuture.isDone();
    }

    @Override
    public final Object get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.delegateFuture.get(timeout, timeUnit);
    }
}
