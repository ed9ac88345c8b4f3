/*
 * Static checks that throw when the condition is false and otherwise return normally.
 */
package unnamed;

/**
 * Argument and state checks of the collection views.
 */
public final class Preconditions {
    private Preconditions() {}

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The given message becomes the IllegalStateException's message.
     */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
