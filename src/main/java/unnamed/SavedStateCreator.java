package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator of AbsSavedState, chosen by kind; kind 0 (also the no-argument form) is the only one.
 * The parcel of the base state holds only a null super state, and it reads back as
 * AbsSavedState.EMPTY_STATE.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<AbsSavedState> {
    public final int kind;

    public SavedStateCreator() {
        this(0);
    }

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public AbsSavedState createFromParcel(Parcel in, ClassLoader loader) {
        if (in.readParcelable(loader) != null) {
            throw new IllegalStateException("superState must be null");
        }
        return AbsSavedState.EMPTY_STATE;
    }

    @Override
    public AbsSavedState createFromParcel(Parcel in) {
        return createFromParcel(in, null);
    }

    @Override
    public AbsSavedState[] newArray(int size) {
        return new AbsSavedState[size];
    }
}
