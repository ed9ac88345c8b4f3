package unnamed;

import android.os.Parcelable;

/** A Parcelable kind that getParcelableCompat reads back from a Bundle; others read as null. */
public interface StoredParcel extends Parcelable {
}
