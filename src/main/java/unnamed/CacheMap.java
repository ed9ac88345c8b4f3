package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The asMap view of a MultimapBase: each key maps to the live collection get(key) gives.
 * Removals through it keep the multimap's totalSize matched.
 */
public final class CacheMap extends AbstractMap {
    public final MultimapBase sizeTracker;
    public final Map map;

    public CacheMap(MultimapBase sizeTracker, Map map) {
        this.sizeTracker = sizeTracker;
        this.map = map;
    }

    public Map.Entry wrapEntry(Map.Entry entry) {
        Object key = entry.getKey();
        return new AbstractMap.SimpleImmutableEntry(key, sizeTracker.get(key));
    }

    @Override
    public Object get(Object key) {
        return map.containsKey(key) ? sizeTracker.get(key) : null;
    }

    @Override
    public Set entrySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                return new WrappedIterator(CacheMap.this);
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}
