package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

/**
 * The state of a future completed once by set, setException or cancel, with the threads waiting
 * in get and the listeners to run on completion. The three fields keep the names
 * UnsafeAtomicHelper looks up and swaps through compare-and-set: {@code c} the result (null
 * while pending), {@code d} the listeners, {@code e} the waiters.
 */
public abstract class FutureState implements Listener {
    static final AppHelper ATOMIC_HELPER = new UnsafeAtomicHelper();

    /** The result of a completion with null. */
    private static final Object NULL = new Object();

    volatile Object c;
    volatile ListenerNode d;
    volatile Waiter e;

    private static final class Failure {
        final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    private static final class Cancellation {
        final CancellationException cause;

        Cancellation(CancellationException cause) {
            this.cause = cause;
        }
    }

    protected boolean set(Object value) {
        return complete(value == null ? NULL : value);
    }

    protected boolean setException(Throwable throwable) {
        return complete(new Failure(throwable));
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(new Cancellation(new CancellationException("Future.cancel() was called.")));
    }

    @Override
    public boolean isDone() {
        return this.c != null;
    }

    @Override
    public boolean isCancelled() {
        return this.c instanceof Cancellation;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return waitFor(false, 0L);
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        Object result = waitFor(true, System.nanoTime() + unit.toNanos(timeout));
        if (result == this) {
            throw new TimeoutException("Waited " + timeout + " " + unit.toString().toLowerCase() + " for " + this);
        }
        return result;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        ListenerNode head = this.d;
        if (head != ListenerNode.TOMBSTONE) {
            ListenerNode node = new ListenerNode(listener, executor);
            do {
                node.next = head;
                if (ATOMIC_HELPER.casListeners(this, head, node)) {
                    return;
                }
                head = this.d;
            } while (head != ListenerNode.TOMBSTONE);
        }
        // Already completed: the listener runs now.
        execute(listener, executor);
    }

    /**
     * Parks the calling thread until the future completes (or, when timed, until deadline, which
     * returns this). A thread that is interrupted while waiting leaves its waiter emptied.
     */
    private Object waitFor(boolean timed, long deadline) throws InterruptedException, ExecutionException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Object value = this.c;
        if (value != null) {
            return doneValue(value);
        }
        Waiter head = this.e;
        if (head != Waiter.TOMBSTONE) {
            Waiter node = new Waiter();
            do {
                node.setNext(head);
                if (ATOMIC_HELPER.casWaiters(this, head, node)) {
                    while (true) {
                        long remaining = deadline - System.nanoTime();
                        if (timed && remaining <= 0) {
                            ATOMIC_HELPER.putThread(node, null);
                            value = this.c;
                            return value != null ? doneValue(value) : this;
                        }
                        if (timed) {
                            LockSupport.parkNanos(this, remaining);
                        } else {
                            LockSupport.park(this);
                        }
                        if (Thread.interrupted()) {
                            ATOMIC_HELPER.putThread(node, null);
                            throw new InterruptedException();
                        }
                        value = this.c;
                        if (value != null) {
                            return doneValue(value);
                        }
                    }
                }
                head = this.e;
            } while (head != Waiter.TOMBSTONE);
        }
        // The waiters were released, so the result is there.
        return doneValue(this.c);
    }

    private static Object doneValue(Object value) throws ExecutionException {
        if (value instanceof Cancellation) {
            CancellationException cancelled = new CancellationException("Task was cancelled.");
            cancelled.initCause(((Cancellation) value).cause);
            throw cancelled;
        }
        if (value instanceof Failure) {
            throw new ExecutionException(((Failure) value).exception);
        }
        return value == NULL ? null : value;
    }

    /** Stores the result if none is there yet, then wakes the waiters and runs the listeners in the order they were added. */
    private boolean complete(Object value) {
        if (!ATOMIC_HELPER.casValue(this, null, value)) {
            return false;
        }
        for (Waiter waiter = ATOMIC_HELPER.clearWaiters(this); waiter != null; waiter = waiter.b) {
            waiter.unpark();
        }
        ListenerNode reversed = null;
        for (ListenerNode node = ATOMIC_HELPER.clearListeners(this); node != null; ) {
            ListenerNode next = node.next;
            node.next = reversed;
            reversed = node;
            node = next;
        }
        for (ListenerNode node = reversed; node != null; node = node.next) {
            execute(node.task, node.executor);
        }
        return true;
    }

    private static void execute(Runnable listener, Executor executor) {
        try {
            executor.execute(listener);
        } catch (RuntimeException e) {
            // One failing listener or executor does not keep the others from running.
            java.util.logging.Logger.getLogger(FutureState.class.getName()).log(java.util.logging.Level.SEVERE,
                    "RuntimeException while executing runnable " + listener + " with executor " + executor, e);
        }
    }
}
