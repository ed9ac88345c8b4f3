package unnamed;

import java.util.Arrays;

/**
 * Collects elements into a growing array. Once built is set, the array belongs to what was built,
 * so the next element goes into a fresh copy.
 */
public abstract class ArrayBuilderBase extends CollectionBuilder {
    public Object[] elements;
    public int size;
    public boolean built;

    public ArrayBuilderBase(int initialCapacity) {
        this.elements = new Object[initialCapacity];
    }

    public final void addElement(Object item) {
        if (built || size == elements.length) {
            elements = Arrays.copyOf(elements, Math.max(size + 1, elements.length * 2));
            built = false;
        }
        elements[size++] = item;
    }
}
