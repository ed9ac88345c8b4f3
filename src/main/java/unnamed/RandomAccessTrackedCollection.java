package unnamed;

import java.util.List;
import java.util.RandomAccess;

/** A TrackedCollection over a list with fast indexed access. */
public final class RandomAccessTrackedCollection extends TrackedCollection implements RandomAccess {
    public RandomAccessTrackedCollection(MultimapBase sizeTracker, Object key, List delegate, TrackedCollection ancestor) {
        super(sizeTracker, key, delegate, ancestor);
    }
}
