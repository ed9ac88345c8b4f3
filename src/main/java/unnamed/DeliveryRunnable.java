package unnamed;

import android.content.Context;

/**
 * Kind 0: the sound for an inbox message that arrived while its chat is open.
 */
public final class DeliveryRunnable implements Runnable {
    public final int kind;
    public final Context context;

    public DeliveryRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                NativeNotifier.playNotificationSound(this.context);
        }
    }
}
