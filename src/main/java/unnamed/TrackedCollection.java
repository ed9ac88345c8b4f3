package unnamed;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The live list of one key's values. A key without values gets a fresh empty list that is put
 * into the backing map on its first add; emptying the list removes the key again. Every change
 * moves the multimap's totalSize with it.
 */
public class TrackedCollection extends AbstractList {
    public final MultimapBase sizeTracker;
    public final Object key;
    public Collection delegate;
    /** The enclosing collection of a view of part of one; MultimapBase makes none, so it is null. */
    public final TrackedCollection ancestor;

    public TrackedCollection(MultimapBase sizeTracker, Object key, List delegate, TrackedCollection ancestor) {
        this.sizeTracker = sizeTracker;
        this.key = key;
        this.delegate = delegate;
        this.ancestor = ancestor;
    }

    /** While empty, picks up the collection another view may have stored for the key since. */
    public void refresh() {
        if (delegate.isEmpty()) {
            Collection stored = (Collection) sizeTracker.backingMap.get(key);
            if (stored != null) {
                delegate = stored;
            }
        }
    }

    public void removeIfEmpty() {
        if (delegate.isEmpty()) {
            sizeTracker.backingMap.remove(key);
        }
    }

    private List list() {
        refresh();
        return (List) delegate;
    }

    @Override
    public Object get(int index) {
        return list().get(index);
    }

    @Override
    public void add(int index, Object value) {
        boolean wasEmpty = list().isEmpty();
        ((List) delegate).add(index, value);
        sizeTracker.totalSize++;
        if (wasEmpty) {
            sizeTracker.backingMap.put(key, delegate);
        }
    }

    @Override
    public Object remove(int index) {
        Object removed = list().remove(index);
        sizeTracker.totalSize--;
        removeIfEmpty();
        return removed;
    }

    @Override
    public int size() {
        return list().size();
    }

    @Override
    public Iterator iterator() {
        refresh();
        return new WrappedIterator(this);
    }
}
