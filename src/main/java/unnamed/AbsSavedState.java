package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** State to remember after configuration change. */
public abstract class AbsSavedState implements Parcelable {

    /**
     * Sentinel that stands for an absent super state.
     */
    public static final EmptyState EMPTY_STATE = new EmptyState();

    public final Parcelable superState;

    public AbsSavedState(Parcelable superState) {
        if (superState == null) {
            ErrorReporter.fatal("superState must not be null");
            // throw null raises a NullPointerException, so construction never goes on past a null
            // super state.
            throw null;
        }
        // EMPTY_STATE is stored as null, so writeToParcel writes a null parcelable for it.
        this.superState = superState == EMPTY_STATE ? null : superState;
    }

    /** Default constructor. */
    public AbsSavedState() {
        superState = null;
    }

    /**
     * @param loader class loader used to read the super state
     */
    public AbsSavedState(Parcel in, ClassLoader loader) {
        Parcelable savedSuperState = in.readParcelable(loader);
        // A null read back becomes EMPTY_STATE, so superState is never null after unparceling.
        this.superState = (savedSuperState == null) ? EMPTY_STATE : savedSuperState;
    }

    @Override public final int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(superState, flags);
    }

    public static final Parcelable.Creator<AbsSavedState> CREATOR = new SavedStateCreator(0);
}
