/*
 * Base for a multimap whose views are built by subclasses and cached on first use. asMap, keySet,
 * values and getValueCollection each call their create method once, store the result in a
 * transient field and return that same object on later calls. equals, hashCode and toString all go
 * through asMap, so two multimaps compare equal, and hash alike, when their key-to-collection maps
 * are equal. containsValue and remove read the per-key collections from that same map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMultimap implements MultimapView {
    /**
     * Cached views are transient, so they are not serialized; after deserialization they are null
     * and the getters rebuild them on demand.
     */
    public transient Collection valueCollection;
    public transient Set keys;
    public transient Collection valuesView;
    public transient Map asMapCache;

    public AbstractMultimap() {}

    public AbstractMultimap(int unused) {}

    public abstract Collection createValueCollection();

    @Override
    public Map asMap() {
        Map map = this.asMapCache;
        if (map != null) {
            return map;
        }
        Map createMap = createMap();
        this.asMapCache = createMap;
        return createMap;
    }

    /**
     * Scans each key's collection in turn and stops at the first hit; a map with no keys returns
     * false.
     */
    public boolean containsValue(Object value) {
        for (Collection collection : (Collection<Collection>) asMap().values()) {
            if (collection.contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any MultimapView implementation can be equal to this one, not just subclasses, as long
        // as its asMap is equal.
        if (obj instanceof MultimapView) {
            return asMap().equals(((MultimapView) obj).asMap());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return asMap().hashCode();
    }

    /**
     * An empty list returns before get(key) is called, so nothing is looked up for that key.
     */
    public final void addAllToKey(String key, ArrayList values) {
        if (!values.isEmpty()) {
            get(key).addAll(values);
        }
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Set keySet() {
        Set set = this.keys;
        if (set != null) {
            return set;
        }
        Set createKeySet = createKeySet();
        this.keys = createKeySet;
        return createKeySet;
    }

    @Override
    public boolean remove(Object key, Object value) {
        // A key with no collection yields false without touching the map.
        Collection collection = (Collection) asMap().get(key);
        return collection != null && collection.remove(value);
    }

    @Override
    public final String toString() {
        return asMap().toString();
    }

    @Override
    public Collection values() {
        Collection collection = this.valuesView;
        if (collection != null) {
            return collection;
        }
        Collection createValues = createValues();
        this.valuesView = createValues;
        return createValues;
    }

    @Override
    public Collection getValueCollection() {
        Collection collection = this.valueCollection;
        if (collection != null) {
            return collection;
        }
        Collection createValueCollection = createValueCollection();
        this.valueCollection = createValueCollection;
        return createValueCollection;
    }

    public abstract Collection createValues();

    public abstract Map createMap();

    public abstract Iterator createEntryIterator();

    public abstract Set createKeySet();
}
