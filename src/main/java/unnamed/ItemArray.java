package unnamed;

/**
 * Elements kept in array order; the first size slots are in use.
 */
public class ItemArray {
    public Object[] array;
    public int size;

    public ItemArray(Object... items) {
        this.array = items.clone();
        this.size = items.length;
    }

    /** Removes the element at index, shifting the later ones down by one. */
    public Object removeAt(int index) {
        Object removed = array[index];
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        array[--size] = null;
        return removed;
    }
}
