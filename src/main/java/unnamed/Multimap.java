package unnamed;

import java.util.List;

/**
 * A multimap whose values for one key form a list.
 */
public interface Multimap extends MultimapView {
    @Override
    List get(Object key);
}
