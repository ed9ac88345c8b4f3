package unnamed;

import android.content.Context;

/**
 * The push token, kept in pm_native_notify under fcm_token.
 */
public final class FcmTokenStore {
    private static final String PREFS_NAME = "pm_native_notify";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    public static void storeToken(Context context, String token) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    /**
     * Null when no token was stored yet.
     */
    public static String getStoredToken(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_FCM_TOKEN, null);
    }
}
