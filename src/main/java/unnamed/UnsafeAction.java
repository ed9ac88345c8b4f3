/*
 * Finds the Unsafe instance by scanning Unsafe's declared fields, opening each to reflection and
 * returning the first value that is an Unsafe. If no field holds one it throws NoSuchFieldError;
 * kind is never consulted.
 */
package unnamed;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

/** Kind 0 reads the Unsafe instance from Unsafe's own static field, for UnsafeAtomicHelper. */
public final class UnsafeAction implements PrivilegedExceptionAction {
    public final int kind;

    public UnsafeAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object run() throws Exception {
        switch (this.kind) {
            default:
                for (Field field : Unsafe.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    // Reading with null works only for static fields, which is where the instance
                    // is kept.
                    Object value = field.get(null);
                    if (value instanceof Unsafe) {
                        return value;
                    }
                }
                throw new NoSuchFieldError("the Unsafe");
        }
    }
}
