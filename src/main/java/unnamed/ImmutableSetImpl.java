/*
 * Immutable set that stores its elements twice. They sit densely in elements, whose first size
 * entries back copying, the list view and iteration, and again in the open-addressed table used by
 * contains. hashCode returns the stored seed instead of recomputing it. EMPTY uses one zero-length
 * array for both, so its contains always returns false.
 */
package unnamed;

public final class ImmutableSetImpl extends ArrayBackedCollection {
    public static final Object[] EMPTY_ARRAY;
    public static final ImmutableSetImpl EMPTY;
    public final transient Object[] elements;
    /**
     * Returned as hashCode as is, so whoever builds the set has to supply a value consistent with
     * its elements.
     */
    public final transient int hashCodeSeed;
    public final transient Object[] table;
    /**
     * Applied to every probe index, so it must be below table.length. With mask 7, an index of 8
     * wraps to 0.
     */
    public final transient int mask;
    public final transient int size;

    static {
        EMPTY_ARRAY = new Object[0];
        EMPTY = new ImmutableSetImpl(0, 0, 0, EMPTY_ARRAY, EMPTY_ARRAY);
    }

    public ImmutableSetImpl(int hashCodeSeed, int mask, int size, Object[] elements, Object[] table) {
        this.elements = elements;
        this.hashCodeSeed = hashCodeSeed;
        this.table = table;
        this.mask = mask;
        this.size = size;
    }

    @Override // unnamed.ArrayBackedCollection
    public final int copyIntoArray(int offset, Object[] dst) {
        // Copies size elements starting at offset and returns the next free index. With offset 3
        // and size 4, it returns 7.
        System.arraycopy(this.elements, 0, dst, offset, this.size);
        return offset + this.size;
    }

    @Override // unnamed.ArrayBackedCollection
    public final Object[] internalArray() {
        return this.elements;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        // null is never a member.
        if (obj != null) {
            Object[] table = this.table;
            if (table.length != 0) {
                // Open addressing: probe linearly until a match or an empty slot.
                int index = MathUtils.spreadHash(obj);
                while (true) {
                    index &= this.mask;
                    Object candidate = table[index];
                    // The loop ends only on a match or a null slot, so a non-empty table has to
                    // keep at least one null slot.
                    if (candidate == null) {
                        return false;
                    }
                    if (candidate.equals(obj)) {
                        return true;
                    }
                    index++;
                }
            }
        }
        return false;
    }

    @Override // unnamed.ArrayBackedCollection
    public final int internalArrayLength() {
        // Together with start 0 and isPartialArray false, this means elements is used from index 0
        // for size entries.
        return this.size;
    }

    @Override // unnamed.ArrayBackedCollection
    public final int internalArrayStart() {
        return 0;
    }

    @Override // unnamed.ArrayBackedCollection
    public final boolean isPartialArray() {
        return false;
    }

    @Override // unnamed.ArrayBackedCollection
    public final ReadOnlyListIterator elementIterator() {
        return asList().listIterator(0);
    }

    @Override // java.util.Set, java.util.Collection
    public final int hashCode() {
        return this.hashCodeSeed;
    }

    @Override // unnamed.ArrayBackedCollection
    public final ReadOnlyList createAsList() {
        return ReadOnlyList.ofArray(this.size, this.elements);
    }

    @Override // java.util.Collection
    public final int size() {
        return this.size;
    }
}
