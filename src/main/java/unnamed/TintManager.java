package unnamed;

import android.graphics.PorterDuff;

/** The shared tint manager, created once. */
public final class TintManager {
    /** The blend mode of a tint that names none. */
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    public static TintManager instance;

    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new TintManager();
        }
    }
}
