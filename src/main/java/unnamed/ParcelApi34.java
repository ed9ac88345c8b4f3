package unnamed;

import android.os.Bundle;

/** Typed Bundle reads, available from API 34. */
public final class ParcelApi34 {
    private ParcelApi34() {
    }

    public static Object readParcelable(Bundle bundle, String key) {
        return bundle.getParcelable(key, StoredParcel.class);
    }
}
