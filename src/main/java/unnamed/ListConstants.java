/*
 * Holds one shared immutable empty list from Kotlin's emptyList.
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListConstants {
    public static final List EMPTY_LIST = CollectionsKt.emptyList();
}
