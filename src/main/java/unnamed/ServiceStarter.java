package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * API 26 wrapper: starts a service that promises to go into the foreground. Callers check the SDK
 * level first.
 */
public final class ServiceStarter {
    private ServiceStarter() {
    }

    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
