package unnamed;

import android.content.Context;

/**
 * PmFirebaseMessagingService's companion.
 */
public final class NotifyCompanion {
    /**
     * Stores a new push token. No caller explains the third argument and nothing uses it.
     */
    public static void storeToken(Context context, String token, int unused) {
        FcmTokenStore.storeToken(context, token);
    }
}
