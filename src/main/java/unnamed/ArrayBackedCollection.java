package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Base of the immutable array-backed sets: elements live in an array, are iterated in array
 * order and are also seen as a list (asList), built once on first use.
 */
public abstract class ArrayBackedCollection extends AbstractSet {
    private transient ReadOnlyList asList;

    /** Copies the elements into dst from offset on and returns the index after the last one. */
    public abstract int copyIntoArray(int offset, Object[] dst);

    public abstract Object[] internalArray();

    public abstract int internalArrayStart();

    public abstract int internalArrayLength();

    /** True when internalArray holds more than this collection's elements. */
    public abstract boolean isPartialArray();

    public abstract ReadOnlyListIterator elementIterator();

    public abstract ReadOnlyList createAsList();

    public ReadOnlyList asList() {
        ReadOnlyList list = this.asList;
        if (list == null) {
            list = createAsList();
            this.asList = list;
        }
        return list;
    }

    @Override
    public Iterator iterator() {
        return elementIterator();
    }
}
