package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a CompactMap still in its array form: kind 2 yields the values, any other kind the keys.
 */
public final class CompactMapIterator implements Iterator {
    public final CompactMap map;
    public final int kind;
    public int position;

    public CompactMapIterator(CompactMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return position < map.entryCount;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = position++;
        return kind == 2 ? map.values[i] : map.keys[i];
    }
}
