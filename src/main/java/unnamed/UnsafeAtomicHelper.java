/*
 * Performs atomic field updates on a future's value, listener list and waiter list through
 * sun.misc.Unsafe. Class loading resolves Unsafe and the field offsets once, and the
 * compare-and-swap methods then use those offsets. The clear methods swap in a tombstone to detach
 * a whole list in one step.
 */
package unnamed;

import java.security.AccessController;
import java.security.PrivilegedActionException;

import kotlin.KotlinNothingValueException;
import sun.misc.Unsafe;

public final class UnsafeAtomicHelper extends AppHelper {
    public static final Unsafe UNSAFE;
    public static final long listenersOffset;
    public static final long valueOffset;
    public static final long waiterNextOffset;
    public static final long waiterThreadOffset;
    public static final long waitersOffset;

    static {
        Unsafe unsafe;
        try {
            // getUnsafe may reject the caller with SecurityException; the fallback gets the
            // instance inside a privileged action, and any failure there aborts class
            // initialization.
            unsafe = Unsafe.getUnsafe();
        } catch (SecurityException e) {
            try {
                unsafe = (Unsafe) AccessController.doPrivileged(new UnsafeAction(0));
            } catch (PrivilegedActionException actionError) {
                throw new RuntimeException("Could not initialize intrinsics", actionError.getCause());
            }
        }
        try {
            // Offsets are looked up by field name on FutureState and Waiter, so renaming those
            // fields makes initialization fail with NoSuchFieldException.
            waitersOffset = unsafe.objectFieldOffset(FutureState.class.getDeclaredField("e"));
            listenersOffset = unsafe.objectFieldOffset(FutureState.class.getDeclaredField("d"));
            valueOffset = unsafe.objectFieldOffset(FutureState.class.getDeclaredField("c"));
            waiterThreadOffset = unsafe.objectFieldOffset(Waiter.class.getDeclaredField("a"));
            waiterNextOffset = unsafe.objectFieldOffset(Waiter.class.getDeclaredField("b"));
            UNSAFE = unsafe;
        } catch (NoSuchFieldException e) {
            ErrorUtils.rethrow(e);
            throw new KotlinNothingValueException();
        }
    }

    @Override // unnamed.AtomicHelper
    public final boolean casListeners(FutureState futureState, ListenerNode expect, ListenerNode update) {
        // Retries while the field still equals expect and returns false only once it holds another
        // object, so a true result means the swap happened.
        while (!UNSAFE.compareAndSwapObject(futureState, listenersOffset, expect, update)) {
            if (UNSAFE.getObject(futureState, listenersOffset) != expect) {
                return false;
            }
        }
        return true;
    }

    @Override // unnamed.AtomicHelper
    public final boolean casValue(FutureState futureState, Object expect, Object update) {
        while (!UNSAFE.compareAndSwapObject(futureState, valueOffset, expect, update)) {
            if (UNSAFE.getObject(futureState, valueOffset) != expect) {
                return false;
            }
        }
        return true;
    }

    @Override // unnamed.AtomicHelper
    public final boolean casWaiters(FutureState futureState, Waiter expect, Waiter update) {
        while (!UNSAFE.compareAndSwapObject(futureState, waitersOffset, expect, update)) {
            if (UNSAFE.getObject(futureState, waitersOffset) != expect) {
                return false;
            }
        }
        return true;
    }

    @Override // unnamed.AtomicHelper
    public final ListenerNode clearListeners(FutureState futureState) {
        ListenerNode tombstone = ListenerNode.TOMBSTONE;
        while (true) {
            // Reads the listener field directly, swaps in the tombstone and returns the list it
            // replaced. A second call sees the tombstone and returns it unchanged, so callers can
            // tell the list was already taken.
            ListenerNode current = futureState.d;
            if (tombstone == current) {
                return current;
            }
            if (casListeners(futureState, current, tombstone)) {
                return current;
            }
        }
    }

    @Override // unnamed.AtomicHelper
    public final Waiter clearWaiters(FutureState futureState) {
        Waiter tombstone = Waiter.TOMBSTONE;
        while (true) {
            // Same scheme as clearListeners, applied to the waiter stack.
            Waiter current = futureState.e;
            if (tombstone == current) {
                return current;
            }
            if (casWaiters(futureState, current, tombstone)) {
                return current;
            }
        }
    }

    @Override // unnamed.AtomicHelper
    public final void putNext(Waiter waiter, Waiter next) {
        // Plain, non-volatile write to the waiter's next link.
        UNSAFE.putObject(waiter, waiterNextOffset, next);
    }

    @Override // unnamed.AtomicHelper
    public final void putThread(Waiter waiter, Thread thread) {
        UNSAFE.putObject(waiter, waiterThreadOffset, thread);
    }
}
