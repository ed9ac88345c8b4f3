package unnamed;

import java.util.Iterator;
import java.util.Map;

/**
 * Walks a map's entries and yields each one's value (kind 1) or key (any other kind); remove
 * removes the entry.
 */
public final class MappedIterator implements Iterator {
    public final Iterator backing;
    public final int kind;

    public MappedIterator(Iterator backing, int kind) {
        this.backing = backing;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return backing.hasNext();
    }

    @Override
    public Object next() {
        Map.Entry entry = (Map.Entry) backing.next();
        return kind == 1 ? entry.getValue() : entry.getKey();
    }

    @Override
    public void remove() {
        backing.remove();
    }
}
