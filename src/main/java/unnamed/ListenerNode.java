package unnamed;

import java.util.concurrent.Executor;

/**
 * One listener of a FutureState, linked to the one added before it. TOMBSTONE in a future's
 * list means its listeners have run; later ones run at once.
 */
public final class ListenerNode {
    public static final ListenerNode TOMBSTONE = new ListenerNode(null, null);

    final Runnable task;
    final Executor executor;
    ListenerNode next;

    ListenerNode(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
