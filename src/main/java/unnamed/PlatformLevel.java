package unnamed;

import android.os.Build;

/** Platform level checks. */
public final class PlatformLevel {
    private PlatformLevel() {
    }

    /** True from Android 8.0 (API 26). */
    public static boolean isNewPlatform() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
