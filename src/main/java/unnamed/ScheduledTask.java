package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

/** A one-shot task: running it calls the callable once and completes the future with its result or failure. */
public final class ScheduledTask extends FutureState implements RunnableFuture {
    private final Callable callable;

    public ScheduledTask(Callable callable) {
        this.callable = callable;
    }

    @Override
    public final void run() {
        if (isDone()) {
            return;
        }
        try {
            set(this.callable.call());
        } catch (Throwable t) {
            setException(t);
        }
    }
}
