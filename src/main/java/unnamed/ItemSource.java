package unnamed;

/**
 * Key/value pairs kept in two parallel arrays; the first size slots are in use.
 */
public class ItemSource {
    public final ItemArray keys;
    public final ItemArray values;
    public int size;

    public ItemSource(Object[] keys, Object[] values) {
        this.keys = new ItemArray(keys);
        this.values = new ItemArray(values);
        this.size = keys.length;
    }

    public Object keyAt(int index) {
        return keys.array[index];
    }

    public Object valueAt(int index) {
        return values.array[index];
    }

    /** Removes the pair at index and returns its value. */
    public Object removeAt(int index) {
        keys.removeAt(index);
        size--;
        return values.removeAt(index);
    }
}
