/*
 * An IOException that carries only a message; the second constructor also accepts an int.
 */
package unnamed;

import java.io.IOException;

public final class IoFailureException extends IOException {
    public IoFailureException(String message) {
        super(message);
    }

    public IoFailureException(String message, int code) {
        super(message);
    }
}
