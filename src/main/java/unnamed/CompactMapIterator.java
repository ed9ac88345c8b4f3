package unnamed;

/**
 * Walks a CompactMap still in its array form: kind 2 yields the values, any other kind the keys.
 */
public final class CompactMapIterator extends ArrayMapIterator {
    public CompactMapIterator(CompactMap map, int kind) {
        super(map, kind == 2 ? 0 : 1);
    }
}
