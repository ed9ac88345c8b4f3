/*
 * Index-based iterator over one of two backing stores. An ItemSource yields its keys when kind is
 * 0 and its values when kind is 1, and an ItemArray yields its array entries when kind is 2. It
 * walks position from 0 up to size, which is copied from the source at construction. remove
 * deletes through the same source and decrements size, so the walk stays aligned with its own
 * removals.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CollectionIterator implements Iterator, KIterator {
    public int position;
    public boolean removable;
    public int size;
    /**
     * Selects the read and remove path: 0 for keys, 1 for values, and any other value for the
     * ItemArray branch.
     */
    public int kind;
    public Object source;

    public CollectionIterator(ItemArray itemArray) {
        this.kind = 2;
        this.source = itemArray;
        this.size = itemArray.size;
    }

    /**
     * Sets only size; kind stays 0 and source stays null.
     */
    public CollectionIterator(int size) {
        this.size = size;
    }

    public CollectionIterator(ItemSource itemSource, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.source = itemSource;
                this.size = itemSource.size;
                break;
            default:
                this.source = itemSource;
                this.size = itemSource.size;
                break;
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.position < this.size;
    }

    @Override // java.util.Iterator
    public final Object next() {
        // Once position equals size, for example size 3 after three calls, next throws.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int index = this.position;
        Object element;
        switch (this.kind) {
            case 0:
                element = ((ItemSource) this.source).keyAt(index);
                break;
            case 1:
                element = ((ItemSource) this.source).valueAt(index);
                break;
            default:
                element = ((ItemArray) this.source).array[index];
                break;
        }
        this.position++;
        // Arms remove for exactly one call, and remove clears it again.
        this.removable = true;
        return element;
    }

    @Override // java.util.Iterator
    public final void remove() {
        // Removes the element last returned by next() and steps position back, so the element that
        // shifts into its slot is not skipped. Only one removal is allowed per next(). Otherwise
        // Logger.error throws IllegalStateException.
        if (this.removable) {
            int index = this.position - 1;
            this.position = index;
            switch (this.kind) {
                // Kinds 0 and 1 both call removeAt on the ItemSource with the same index.
                case 0:
                    ((ItemSource) this.source).removeAt(index);
                    break;
                case 1:
                    ((ItemSource) this.source).removeAt(index);
                    break;
                default:
                    ((ItemArray) this.source).removeAt(index);
                    break;
            }
            this.size--;
            this.removable = false;
            return;
        }
        Logger.error("Call next() before removing an element.");
    }
}
