package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a map from pairs, in their order; a later pair with the same key replaces the earlier
 * value, as Kotlin's mapOf does.
 */
public class MapBuilder {
    public static Map of(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap(pairs.length * 2);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    public static Map mapOf(Pair... pairs) {
        return of(pairs);
    }
}
