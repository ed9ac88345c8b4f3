package unnamed;

import java.util.concurrent.ExecutorService;

/**
 * NativeNotifier under the name the messaging service and the boot receiver use.
 */
public final class NotifyHelper extends NativeNotifier {
    public static final Object lock = STATE_LOCK;
    public static final ExecutorService executor = SOUND_EXECUTOR;
}
