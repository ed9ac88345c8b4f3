package unnamed;

/**
 * An immutable set with elements kept in array order, plus a separate open-addressed table where
 * null marks an empty slot. The hash code is supplied, not computed.
 */
public final class ImmutableSetImpl extends ArrayBackedCollection {
    public static final Object[] EMPTY_ARRAY;
    public static final ImmutableSetImpl EMPTY;
    public final transient Object[] elements;
    public final transient int hashCodeSeed;
    public final transient Object[] table;
    public final transient int mask;
    public final transient int size;

    static {
        Object[] objArr = new Object[0];
        EMPTY_ARRAY = objArr;
        // The empty set shares one zero-length array for elements and table, so contains stops at
        // the length check.
        EMPTY = new ImmutableSetImpl(0, 0, 0, objArr, objArr);
    }

    public ImmutableSetImpl(int i, int i2, int i3, Object[] objArr, Object[] objArr2) {
        this.elements = objArr;
        this.hashCodeSeed = i;
        this.table = objArr2;
        this.mask = i2;
        this.size = i3;
    }

    @Override // unnamed.ArrayBackedCollection
    public final int copyIntoArray(int i, Object[] objArr) {
        Object[] objArr2 = this.elements;
        int i2 = this.size;
        // Copies size elements starting at offset i and returns the next free index. With i = 3
        // and size 4, it returns 7.
        System.arraycopy(objArr2, 0, objArr, i, i2);
        return i + i2;
    }

    @Override // unnamed.ArrayBackedCollection
    public final Object[] internalArray() {
        return this.elements;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        // Null is never a member.
        if (obj != null) {
            Object[] objArr = this.table;
            if (objArr.length != 0) {
                // Open addressing: probe linearly until a match or an empty slot.
                int y = MathUtils.spreadHash(obj);
                while (true) {
                    // Masking wraps the probe past the end. With mask 7, index 7 + 1 becomes 0.
                    // The loop ends only if the table holds at least one null slot.
                    y &= this.mask;
                    Object obj2 = objArr[y];
                    if (obj2 == null) {
                        return false;
                    }
                    if (obj2.equals(obj)) {
                        return true;
                    }
                    y++;
                }
            }
        }
        return false;
    }

    @Override // unnamed.ArrayBackedCollection
    public final int internalArrayLength() {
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
        // Returned as given. The Set contract requires it to equal the sum of the elements' hash
        // codes.
        return this.hashCodeSeed;
    }

    @Override // unnamed.ArrayBackedCollection
    public final ReadOnlyList createAsList() {
        Object[] objArr = this.elements;
        return ReadOnlyList.ofArray(this.size, objArr);
    }

    @Override // java.util.Collection
    public final int size() {
        return this.size;
    }
}
