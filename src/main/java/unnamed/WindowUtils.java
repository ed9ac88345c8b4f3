package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Edge-to-edge through the window: with fits false the app's content is laid out behind the
 * system bars.
 */
public final class WindowUtils {
    private WindowUtils() {
    }

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
            return;
        }
        // Before API 30 the same layout is asked for through the decor view's system UI flags.
        View decorView = window.getDecorView();
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(decorFitsSystemWindows ? flags & ~layoutFlags : flags | layoutFlags);
    }
}
