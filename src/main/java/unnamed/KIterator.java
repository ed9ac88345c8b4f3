package unnamed;

import kotlin.jvm.internal.markers.KMutableIterator;

/** Marks an iterator Kotlin code sees as a MutableIterator. */
public interface KIterator extends KMutableIterator {
}
