/*
 * Wraps one of two static helpers in a single Runnable: run looks at the kind and calls the
 * matching helper with the stored context.
 */
package unnamed;

import android.content.Context;

/**
 * Kind 0 plays the notification sound. Kind 1 removes stale incoming-share files.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Context context;

    public BackgroundTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NativeNotifier.playNotificationSound(this.context);
                return;
            // Any kind other than 0 falls through to the share cleanup, not only 1.
            default:
                ShareFiles.cleanupStaleShares(this.context);
        }
    }
}
