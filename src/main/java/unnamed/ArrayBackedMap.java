package unnamed;

import java.util.Arrays;
import java.util.Objects;

/**
 * A map kept in two parallel arrays; the first entryCount slots are in use.
 */
public class ArrayBackedMap {
    public Object[] keys = new Object[0];
    public Object[] values = new Object[0];
    public int entryCount;

    public boolean containsValue(Object value) {
        for (int i = 0; i < entryCount; i++) {
            if (Objects.equals(values[i], value)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        Arrays.fill(keys, 0, entryCount, null);
        Arrays.fill(values, 0, entryCount, null);
        entryCount = 0;
    }
}
