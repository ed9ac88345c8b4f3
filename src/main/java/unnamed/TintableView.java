package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/** A view whose background can be tinted; an android.view.View has all of these. */
public interface TintableView {
    Drawable getBackground();

    ColorStateList getBackgroundTintList();

    PorterDuff.Mode getBackgroundTintMode();

    int[] getDrawableState();
}
