/*
 * Flattens the backing map of keys to value collections into one sequence; key and valueIterator
 * keep the position between calls to next.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Walks every value of a MultimapBase, key by key. Kind 1 yields key/value entries, any other
 * kind the values.
 */
public final class ElementIterator implements Iterator {
    public final int kind;
    public final Iterator keyIterator;
    public Object key;
    public Iterator valueIterator;

    public ElementIterator(MultimapBase multimap, int kind) {
        this.kind = kind;
        this.keyIterator = multimap.backingMap.entrySet().iterator();
        // Empty at the start, so the first call to next takes the first key.
        this.valueIterator = Collections.emptyIterator();
    }

    @Override
    public boolean hasNext() {
        return keyIterator.hasNext() || valueIterator.hasNext();
    }

    @Override
    public Object next() {
        if (!valueIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) keyIterator.next();
            key = entry.getKey();
            valueIterator = ((Collection) entry.getValue()).iterator();
        }
        Object value = valueIterator.next();
        // With the backing map {a=[1,2], b=[3]}, kind 1 yields (a,1), (a,2), (b,3), and another
        // kind yields 1, 2, 3.
        return kind == 1 ? new AbstractMap.SimpleImmutableEntry(key, value) : value;
    }
}
