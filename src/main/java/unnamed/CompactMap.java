package unnamed;

import java.util.Map;

/**
 * An ArrayBackedMap that may have moved its entries into an ordinary map (delegate); once it has,
 * the delegate holds them all.
 */
public final class CompactMap extends ArrayBackedMap {
    public Map delegate;

    public Map delegateOrNull() {
        return delegate;
    }

    public int size() {
        return delegate != null ? delegate.size() : entryCount;
    }

    @Override
    public void clear() {
        if (delegate != null) {
            delegate.clear();
        }
        super.clear();
    }
}
