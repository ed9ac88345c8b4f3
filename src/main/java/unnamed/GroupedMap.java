package unnamed;

import java.util.Iterator;
import java.util.Map;

/**
 * A map of keys to value collections, as the entries view (SwitchingCollectionView type 0) reads
 * it: each element is one key/value pair.
 */
public interface GroupedMap {
    Map backingMap();

    Iterator entryIterator();

    boolean remove(Object key, Object value);

    int size();

    void clear();
}
