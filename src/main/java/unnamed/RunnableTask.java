package unnamed;

import java.util.concurrent.RunnableFuture;

/**
 * A periodic task: each run runs the runnable; the future never succeeds, it ends only by cancel
 * or by the runnable's failure, which is also rethrown so the executor stops repeating it.
 */
public final class RunnableTask extends FutureState implements RunnableFuture {
    private final Runnable runnable;

    public RunnableTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        try {
            this.runnable.run();
        } catch (Throwable t) {
            setException(t);
            throw t;
        }
    }
}
