package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks positions 0 to size-1 of a source. Kind 0 yields ItemSource keys, kind 1 ItemSource
 * values, and any other kind ItemArray elements.
 */
public final class CollectionIterator implements Iterator, KIterator {
    public int position;
    public boolean removable;
    public int size;
    public int kind;
    public Object source;

    public CollectionIterator(ItemArray itemArray) {
        this.kind = 2;
        this.source = itemArray;
        this.size = itemArray.size;
    }

    public CollectionIterator(int i) {
        this.size = i;
    }

    public CollectionIterator(ItemSource itemSource, int i) {
        this.kind = i;
        switch (i) {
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
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = this.position;
        int i2 = this.kind;
        Object obj = this.source;
        Object i3;
        switch (i2) {
            case 0:
                i3 = ((ItemSource) obj).keyAt(i);
                break;
            case 1:
                i3 = ((ItemSource) obj).valueAt(i);
                break;
            default:
                i3 = ((ItemArray) obj).array[i];
                break;
        }
        this.position++;
        this.removable = true;
        return i3;
    }

    @Override // java.util.Iterator
    public final void remove() {
        // Removes the element last returned by next() and steps position back, so the element that
        // shifts into its slot is not skipped. Only one removal is allowed per next(). Otherwise
        // Logger.error throws IllegalStateException.
        if (this.removable) {
            int i = this.position - 1;
            this.position = i;
            int i2 = this.kind;
            Object obj = this.source;
            switch (i2) {
                case 0:
                    ((ItemSource) obj).removeAt(i);
                    break;
                case 1:
                    ((ItemSource) obj).removeAt(i);
                    break;
                default:
                    ((ItemArray) obj).removeAt(i);
                    break;
            }
            this.size--;
            this.removable = false;
            return;
        }
        Logger.error("Call next() before removing an element.");
    }
}
