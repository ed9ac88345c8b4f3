package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/** Applies a TintInfo to a drawable as a color filter. */
public final class DrawableTinting {
    private DrawableTinting() {
    }

    /**
     * Tints with the list's color for the given drawable state, in the tint's mode (or
     * TintManager.DEFAULT_MODE); a tint with neither list nor mode clears the filter.
     */
    public static void applyTint(Drawable drawable, TintInfo tint, int[] state) {
        if (!tint.hasTintList && !tint.hasTintMode) {
            drawable.clearColorFilter();
            return;
        }
        ColorStateList list = tint.hasTintList ? tint.tintList : null;
        PorterDuff.Mode mode = tint.hasTintMode ? tint.tintMode : TintManager.DEFAULT_MODE;
        drawable.setColorFilter(list == null || mode == null
                ? null
                : new PorterDuffColorFilter(list.getColorForState(state, 0), mode));
    }
}
