package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to collections of values; asMap gives each key's values, size counts every
 * value.
 */
public interface MultimapView {
    int size();

    boolean isEmpty();

    Collection get(Object key);

    boolean put(Object key, Object value);

    boolean remove(Object key, Object value);

    void clear();

    Set keySet();

    Collection values();

    Collection getValueCollection();

    Map asMap();
}
