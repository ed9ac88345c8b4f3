package unnamed;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * An immutable list over the first size slots of an array. ofArray shares the array it is given,
 * so the caller must not write to it afterwards. It is also the list ArgBuilder builds and the one
 * AppHelper.toImmutableWrapper copies into; EnumEntryList is one over an enum's entries.
 */
public class ReadOnlyList extends AbstractList implements RandomAccess {
    public static final ReadOnlyList EMPTY = new ReadOnlyList(0, new Object[0]);

    public final Object[] array;
    public final int size;

    ReadOnlyList(int size, Object[] array) {
        this.size = size;
        this.array = array;
    }

    public static ReadOnlyList ofArray(int size, Object[] elements) {
        return size == 0 ? EMPTY : new ReadOnlyList(size, elements);
    }

    public static ReadOnlyList of(Object element) {
        return new ReadOnlyList(1, new Object[] {element});
    }

    /** A ReadOnlyList is returned as it is; any other collection is copied. */
    public static ReadOnlyList copyOf(Collection collection) {
        if (collection instanceof ReadOnlyList) {
            return (ReadOnlyList) collection;
        }
        Object[] elements = collection.toArray();
        return ofArray(elements.length, elements);
    }

    @Override
    public Object get(int index) {
        Objects.checkIndex(index, size);
        return array[index];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public ReadOnlyListIterator listIterator(int index) {
        Objects.checkIndex(index, size + 1);
        return new ReadOnlyListIterator(this, index);
    }
}
