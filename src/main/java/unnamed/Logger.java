package unnamed;

/**
 * The throw helpers: each throws, none returns. The message is the one the caller gives, so it is
 * what a caller catching the failure reports (the download and render result maps carry it).
 * ErrorReporter, ErrorUtils, Errors, NullErrors and MathChecks are this class under other names.
 */
public class Logger {
    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void invalidState(String message) {
        throw new IllegalStateException(message);
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void fatal(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void nullValue(String message) {
        throw new NullPointerException(message);
    }

    public static void fail() {
        throw new IllegalStateException();
    }

    /** Throws an unchecked throwable as it is, and a checked one wrapped in a RuntimeException. */
    public static void rethrow(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new RuntimeException(throwable);
    }

    /** Throws RuntimeException("Cannot create an instance of class X", cause). */
    public static void reportError(String message, Class cls, Throwable cause) {
        throw new RuntimeException(message + cls, cause);
    }

    public static void checkNonNegative(String role, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(role + " (" + value + ") must be >= 0");
        }
    }

    public static void checkRoundingUnnecessary(boolean exact) {
        if (!exact) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }
}
