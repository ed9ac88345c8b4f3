/*
 * Keeps the background tint settings of a TintableView and reapplies them to the view's background
 * drawable. The constructor fetches the shared TintManager, creating it first if needed under a
 * lock on the TintManager class so that concurrent constructors see one instance.
 * setBackgroundTintList stores or clears the list in backgroundTintInfo and then calls
 * applyBackgroundTint, which tints the drawable from one source chosen in priority order.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class BackgroundTintHelper {
    public int backgroundResId = -1;
    public TintInfo backgroundTintInfo;
    public TintInfo internalTintInfo;
    public final TintManager tintManager;
    public final TintableView view;
    public TintInfo tmpTintInfo;

    public BackgroundTintHelper(TintableView view) {
        this.view = view;
        synchronized (TintManager.class) {
            if (TintManager.instance == null) {
                TintManager.createInstance();
            }
            tintManager = TintManager.instance;
        }
    }

    /**
     * Nothing happens without a background drawable. When backgroundTintInfo is set, the list or
     * mode the view itself reports wins. If the view reports neither, internalTintInfo is used,
     * and backgroundTintInfo is applied only when internalTintInfo is null.
     */
    public final void applyBackgroundTint() {
        TintableView tintableView = this.view;
        Drawable background = tintableView.getBackground();
        if (background != null) {
            TintInfo tintInfo = this.backgroundTintInfo;
            if (tintInfo != null) {
                TintInfo tintInfo2 = this.tmpTintInfo;
                if (tintInfo2 == null) {
                    tintInfo2 = new TintInfo();
                    this.tmpTintInfo = tintInfo2;
                }
                // tmpTintInfo is reused across calls, so every field is reset first. Otherwise a
                // list or mode from an earlier call would survive when the view now reports null.
                tintInfo2.tintList = null;
                tintInfo2.hasTintList = false;
                tintInfo2.tintMode = null;
                tintInfo2.hasTintMode = false;
                ColorStateList backgroundTintList = tintableView.getBackgroundTintList();
                if (backgroundTintList != null) {
                    tintInfo2.hasTintList = true;
                    tintInfo2.tintList = backgroundTintList;
                }
                PorterDuff.Mode backgroundTintMode = tintableView.getBackgroundTintMode();
                if (backgroundTintMode != null) {
                    tintInfo2.hasTintMode = true;
                    tintInfo2.tintMode = backgroundTintMode;
                }
                if (tintInfo2.hasTintList || tintInfo2.hasTintMode) {
                    DrawableTinting.applyTint(background, tintInfo2, tintableView.getDrawableState());
                    return;
                }
            }
            if (internalTintInfo != null) {
                DrawableTinting.applyTint(background, internalTintInfo, tintableView.getDrawableState());
                return;
            }
            TintInfo tintInfo3 = this.backgroundTintInfo;
            if (tintInfo3 != null) {
                DrawableTinting.applyTint(background, tintInfo3, tintableView.getDrawableState());
            }
        }
    }

    public final void setBackgroundTintList(ColorStateList colorStateList) {
        if (colorStateList != null) {
            TintInfo tintInfo = backgroundTintInfo;
            if (tintInfo == null) {
                tintInfo = new TintInfo();
                backgroundTintInfo = tintInfo;
            }
            tintInfo.tintList = colorStateList;
            tintInfo.hasTintList = true;
        } else {
            // A null list drops backgroundTintInfo entirely, including any mode held in it, so the
            // view's own tint is no longer consulted.
            this.backgroundTintInfo = null;
        }
        applyBackgroundTint();
    }
}
