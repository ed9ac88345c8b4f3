package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the used slots of an ArrayBackedMap: kind 0 yields the values, any other kind the keys.
 */
public class ArrayMapIterator implements Iterator {
    public final ArrayBackedMap map;
    public final int kind;
    public int position;

    public ArrayMapIterator(ArrayBackedMap map, int kind) {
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
        return kind == 0 ? map.values[i] : map.keys[i];
    }
}
