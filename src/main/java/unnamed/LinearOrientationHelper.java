/*
 * Gives FutureState its atomic operations without Unsafe. Each compare-and-set locks the future's
 * monitor and compares by identity, so completers, waiters and listener adders on one future take
 * turns. putThread and putNext are plain field writes taken without the lock.
 */
package unnamed;

/**
 * The helper createForOrientation gives for a layout manager. Its compare-and-set operations on
 * futures and waiters hold the future's monitor instead of swapping through Unsafe.
 */
public final class LinearOrientationHelper extends AppHelper {
    public LinearOrientationHelper(ObjectUtils layoutManager) {
        super(layoutManager);
    }

    @Override
    public void putThread(Waiter waiter, Thread newValue) {
        // waitFor stores null here once its thread stops waiting because of a timeout or an
        // interrupt.
        waiter.a = newValue;
    }

    @Override
    public void putNext(Waiter waiter, Waiter newValue) {
        waiter.b = newValue;
    }

    @Override
    public boolean casWaiters(FutureState future, Waiter expect, Waiter update) {
        synchronized (future) {
            if (future.e == expect) {
                future.e = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean casListeners(FutureState future, ListenerNode expect, ListenerNode update) {
        synchronized (future) {
            if (future.d == expect) {
                future.d = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean casValue(FutureState future, Object expect, Object update) {
        synchronized (future) {
            // FutureState only ever expects null here, so the first of set, setException or cancel
            // wins and any later one returns false.
            if (future.c == expect) {
                future.c = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public ListenerNode clearListeners(FutureState future) {
        // Returns what was there; the tombstone tells the caller the listeners were already taken.
        synchronized (future) {
            ListenerNode old = future.d;
            if (old != ListenerNode.TOMBSTONE) {
                future.d = ListenerNode.TOMBSTONE;
            }
            return old;
        }
    }

    @Override
    public Waiter clearWaiters(FutureState future) {
        synchronized (future) {
            Waiter old = future.e;
            // From now on waitFor and addListener see the tombstone and stop queuing. The old
            // chain is returned so that complete can unpark it.
            if (old != Waiter.TOMBSTONE) {
                future.e = Waiter.TOMBSTONE;
            }
            return old;
        }
    }
}
