package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class NullableUtils {
    /** A list of the elements, in their order. */
    public static List copyList(Iterable elements) {
        return CollectionsKt.toList(elements);
    }

    /**
     * The element at index 1 or null: of a match's group values (the whole match first) that is
     * the first captured group.
     */
    public static Object elementOrNull(List list) {
        return CollectionsKt.getOrNull(list, 1);
    }
}
