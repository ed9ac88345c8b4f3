package unnamed;

import sun.misc.Unsafe;

/** The Unsafe instance, as UnsafeAtomicHelper obtains it. */
public final class UnsafeAccess {
    public static final Unsafe UNSAFE = UnsafeAtomicHelper.UNSAFE;

    private UnsafeAccess() {
    }
}
