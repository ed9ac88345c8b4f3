package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The keySet view of a MultimapBase. Removing a key drops all its values from the total.
 */
public final class ValueCollection extends AbstractSet {
    public final MultimapBase sizeTracker;
    public final Map map;

    public ValueCollection(MultimapBase sizeTracker, Map map) {
        this.sizeTracker = sizeTracker;
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        return new WrappedIterator(this, map.entrySet().iterator());
    }

    @Override
    public boolean contains(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }
}
