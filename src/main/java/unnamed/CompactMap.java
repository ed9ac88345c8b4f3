package unnamed;

import java.util.Arrays;
import java.util.Map;

/**
 * A map kept in two parallel arrays, the first entryCount slots in use, that may have moved its
 * entries into an ordinary map (delegate); once it has, the delegate holds them all.
 */
public final class CompactMap {
    public Object[] keys = new Object[0];
    public Object[] values = new Object[0];
    public int entryCount;
    public Map delegate;

    public Map delegateOrNull() {
        return delegate;
    }

    public int size() {
        return delegate != null ? delegate.size() : entryCount;
    }

    public void clear() {
        if (delegate != null) {
            delegate.clear();
        }
        Arrays.fill(keys, 0, entryCount, null);
        Arrays.fill(values, 0, entryCount, null);
        entryCount = 0;
    }
}
