/*
 * Decorates a ScheduledExecutorService: every scheduled task is wrapped in a ScheduledTask or
 * RunnableTask before it reaches the delegate, and the returned ForwardingScheduledFuture pairs
 * that wrapper with the delegate's future. Calls that do not schedule go through the
 * ForwardingExecutorService superclass, which receives the same delegate.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ForwardingScheduledExecutorService extends ForwardingExecutorService implements ScheduledExecutorService {
    /**
     * The same executor the superclass was built with, kept here with its scheduled type so the
     * schedule methods can reach it.
     */
    public final ScheduledExecutorService delegate;

    public ForwardingScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        super(scheduledExecutorService);
        this.delegate = scheduledExecutorService;
    }

    @Override // java.util.concurrent.ScheduledExecutorService
    public final ScheduledFuture schedule(Callable callable, long delay, TimeUnit timeUnit) {
        // The delegate runs the wrapper rather than the callable itself, and the same wrapper is
        // handed to the returned future.
        ScheduledTask scheduledTask = new ScheduledTask(callable);
        ScheduledFuture schedule = this.delegate.schedule(scheduledTask, delay, timeUnit);
        return new ForwardingScheduledFuture(scheduledTask, schedule);
    }

    @Override // java.util.concurrent.ScheduledExecutorService
    public final ScheduledFuture scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        RunnableTask runnableTask = new RunnableTask(runnable);
        ScheduledFuture scheduleAtFixedRate = this.delegate.scheduleAtFixedRate(runnableTask, initialDelay, period, timeUnit);
        return new ForwardingScheduledFuture(runnableTask, scheduleAtFixedRate);
    }

    @Override // java.util.concurrent.ScheduledExecutorService
    public final ScheduledFuture scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        RunnableTask runnableTask = new RunnableTask(runnable);
        ScheduledFuture scheduleWithFixedDelay = this.delegate.scheduleWithFixedDelay(runnableTask, initialDelay, delay, timeUnit);
        return new ForwardingScheduledFuture(runnableTask, scheduleWithFixedDelay);
    }

    @Override // java.util.concurrent.ScheduledExecutorService
    public final ScheduledFuture schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        // The runnable is adapted to a Callable that returns null, so both one-shot schedule
        // overloads share the ScheduledTask path.
        ScheduledTask scheduledTask = new ScheduledTask(Executors.callable(runnable, null));
        ScheduledFuture schedule = this.delegate.schedule(scheduledTask, delay, timeUnit);
        return new ForwardingScheduledFuture(scheduledTask, schedule);
    }
}
