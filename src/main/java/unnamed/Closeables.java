package unnamed;

import java.io.Closeable;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Equality, closing and one-element lists, handed on to Kotlin's standard library.
 * ObjectUtils, EqualityUtils and CloseableUtils are this class under other names.
 */
public class Closeables {
    /** Null-safe equals. */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static boolean equal(Object first, Object second) {
        return areEqual(first, second);
    }

    /**
     * Closes closeable after a use block: with no error it closes and lets a close failure out;
     * after an error, a close failure is added to that error as suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        closeFinally(closeable, cause);
    }

    /** Throws UninitializedPropertyAccessException for the lateinit property name. */
    public static void throwUninitializedPropertyAccess(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }
}
