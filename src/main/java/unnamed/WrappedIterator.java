/*
 * Iterates over three kinds of owner while keeping each owner's sizeTracker.totalSize in step with
 * removals. Kind 0 walks a CacheMap's entries and returns them wrapped, kind 1 walks supplied map
 * entries and returns their keys; for both, remove drops the entry, subtracts its value
 * collection's size from the total and clears that collection. Kind 2 walks a TrackedCollection's
 * delegate, calling refresh and throwing ConcurrentModificationException when the delegate object
 * has been replaced, and its remove lowers the total by one before calling removeIfEmpty.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class WrappedIterator implements Iterator {

    // 0: map entry iterator, 1: map key iterator, 2: collection iterator
    public final int kind;
    public final Object owner;
    public final Iterator iterator;
    /**
     * Holds the last entry's value collection for kind 0, the last entry for kind 1, or the
     * delegate seen at construction for kind 2; null after remove for kinds 0 and 1 marks that
     * next must be called again.
     */
    public Object expected;

    public WrappedIterator(CacheMap owner) {
        this.kind = 0;
        this.owner = owner;
        this.iterator = owner.map.entrySet().iterator();
    }

    public WrappedIterator(ValueCollection owner, Iterator iterator) {
        this.kind = 1;
        this.iterator = iterator;
        this.owner = owner;
    }

    public WrappedIterator(TrackedCollection owner) {
        this.kind = 2;
        this.owner = owner;
        Collection delegate = owner.delegate;
        this.expected = delegate;
        // A List delegate is walked with a ListIterator, matching the constructor below that is
        // handed one directly.
        this.iterator = (delegate instanceof List)
                ? ((List) delegate).listIterator() : delegate.iterator();
    }

    public WrappedIterator(TrackedCollection owner, ListIterator iterator) {
        this.kind = 2;
        this.owner = owner;
        this.expected = owner.delegate;
        this.iterator = iterator;
    }

    public void checkForComodification() {
        TrackedCollection owner = (TrackedCollection) this.owner;
        owner.refresh();
        // Compares references, not contents, so edits inside the same delegate pass while a
        // replaced delegate throws.
        if (owner.delegate != (Collection) expected)
            throw new ConcurrentModificationException();
    }

    @Override public final boolean hasNext() {
        switch (kind) {
            case 0:
                return this.iterator.hasNext();
            case 1:
                return this.iterator.hasNext();
            default:
                checkForComodification();
                return this.iterator.hasNext();
        }
    }

    @SuppressWarnings("unchecked")
    @Override public final Object next() {
        switch (kind) {
            case 0: {
                Map.Entry<Object, Collection> entry = (Map.Entry<Object, Collection>)
                        iterator.next();
                // Stored so remove can clear the value collection and subtract its size after the
                // entry is gone.
                this.expected = entry.getValue();
                CacheMap owner = (CacheMap) this.owner;
                return owner.wrapEntry(entry);
            }
            case 1: {
                Map.Entry<Object, Collection> entry = (Map.Entry<Object, Collection>)
                        iterator.next();
                this.expected = entry;
                return entry.getKey();
            }
            default: {
                checkForComodification();
                return this.iterator.next();
            }
        }
    }

    @Override public final void remove() {
        switch (kind) {
            case 0: {
                // Example: an entry whose collection holds 3 values with totalSize at 10 leaves
                // the total at 7 and the collection empty after this remove.
                Preconditions.checkState((Collection) expected != null,
                        "no calls to next() since the last call to remove()");
                iterator.remove();
                CacheMap owner = (CacheMap) this.owner;
                int size = ((Collection) expected).size();

                owner.sizeTracker.totalSize -= size;
                ((Collection) expected).clear();
                this.expected = null;
                return;
            }
            case 1: {
                // Without this check a second remove would reuse the entry that was already
                // cleared.
                Preconditions.checkState((Map.Entry) expected != null,
                        "no calls to next() since the last call to remove()");
                Map.Entry entry = (Map.Entry) expected;
                Collection collection = (Collection) entry.getValue();
                iterator.remove();
                ValueCollection owner = (ValueCollection) this.owner;
                int size = collection.size();

                owner.sizeTracker.totalSize -= size;
                collection.clear();
                this.expected = null;
                return;
            }
            default: {
                iterator.remove();
                TrackedCollection owner = (TrackedCollection) this.owner;

                // One element leaves the delegate, so the total drops by exactly one before
                // removeIfEmpty runs.
                owner.sizeTracker.totalSize--;
                owner.removeIfEmpty();
                return;
            }
        }
    }
}
