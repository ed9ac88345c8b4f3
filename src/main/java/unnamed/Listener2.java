package unnamed;

import java.util.concurrent.Executor;

/**
 * One listener of a FutureState, linked to the one added before it. TOMBSTONE in a future's
 * list means its listeners have run; later ones run at once.
 */
public final class Listener2 {
    public static final Listener2 TOMBSTONE = new Listener2(null, null);

    final Runnable task;
    final Executor executor;
    Listener2 next;

    Listener2(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
