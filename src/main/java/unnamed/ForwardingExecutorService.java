/*
 * Wraps an ExecutorService. AbstractExecutorService builds submit, invokeAll and invokeAny on
 * execute, and every life-cycle call passes straight to the delegate, so shutting this wrapper
 * down shuts the delegate down too.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** An ExecutorService that runs its tasks and its life cycle on the delegate. */
public class ForwardingExecutorService extends AbstractExecutorService {
    /**
     * Its state is this service's state: isShutdown, isTerminated and awaitTermination read it
     * directly.
     */
    private final ExecutorService executorService;

    public ForwardingExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public final void execute(Runnable command) {
        // This override is final, like the others, so a subclass cannot send tasks around the
        // delegate.
        this.executorService.execute(command);
    }

    @Override
    public final void shutdown() {
        this.executorService.shutdown();
    }

    @Override
    public final List<Runnable> shutdownNow() {
        return this.executorService.shutdownNow();
    }

    @Override
    public final boolean isShutdown() {
        return this.executorService.isShutdown();
    }

    @Override
    public final boolean isTerminated() {
        return this.executorService.isTerminated();
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return this.executorService.awaitTermination(timeout, unit);
    }
}
