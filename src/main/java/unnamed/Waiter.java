package unnamed;

import java.util.concurrent.locks.LockSupport;

/**
 * A thread parked in FutureState.get, linked to the next waiter. The fields keep the names
 * UnsafeAtomicHelper looks up: {@code a} is the thread, {@code b} the next waiter. TOMBSTONE in
 * a future's list means it is done and nobody needs to wait.
 */
public final class Waiter {
    public static final Waiter TOMBSTONE = new Waiter(false);

    volatile Thread a;
    volatile Waiter b;

    Waiter(boolean unused) {
    }

    /** A waiter for the current thread. */
    Waiter() {
        FutureState.ATOMIC_HELPER.putThread(this, Thread.currentThread());
    }

    void setNext(Waiter next) {
        FutureState.ATOMIC_HELPER.putNext(this, next);
    }

    void unpark() {
        Thread thread = this.a;
        if (thread != null) {
            this.a = null;
            LockSupport.unpark(thread);
        }
    }
}
