package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/** A tint to apply: a color list and a blend mode, each only when its has-flag is set. */
public final class TintInfo {
    public ColorStateList tintList;
    public boolean hasTintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintMode;
}
