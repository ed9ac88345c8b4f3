/*
 * Multimap that stores each key's values in a collection inside a backing map and keeps a running
 * count of all values in totalSize. put and clear keep that count in step. get hands out tracked
 * views over the key's collection, or over a fresh empty one when the key is absent, so edits made
 * through the view can reach the map. Subclasses choose the collection type through
 * createCollection, and get requires that type to be a List.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

public abstract class MultimapBase extends AbstractMultimap implements Multimap, GroupedMap, Serializable {
	public transient int totalSize;

	public final transient Map backingMap;

	public MultimapBase(Map map) {
		super(0);
		// The count starts at 0, so a non-empty map would leave size wrong.
		Preconditions.checkArgument(map.isEmpty());
		this.backingMap = map;
	}

	@Override
	public final void clear() {
		Map map = this.backingMap;
		// Each collection is cleared before the map, so views still held on it also appear empty.
		for (Collection collection : (Collection<Collection>) map.values()) {
			collection.clear();
		}
		map.clear();
		this.totalSize = 0;
	}

	@Override
	public Map createMap() {
		return new CacheMap(this, this.backingMap);
	}

	@Override
	public final Collection createValueCollection() {
		return new SwitchingCollectionView(0, this);
	}

	@Override
	public Set createKeySet() {
		return new ValueCollection(this, this.backingMap);
	}

	@Override
	public final Collection createValues() {
		return new SwitchingCollectionView(1, this);
	}

	@Override
	public final List get(Object key) {
		Collection collection = (Collection) this.backingMap.get(key);
		List list = (List) (collection == null ? createCollection() : collection);
		if (list instanceof RandomAccess) {
			return new RandomAccessTrackedCollection(this, key, list, null);
		}
		return new TrackedCollection(this, key, list, null);
	}

	public abstract Collection createCollection();

	@Override
	public final Iterator createEntryIterator() {
		return new ElementIterator(this, 1);
	}

	@Override
	public final boolean put(Object key, Object value) {
		Collection collection = (Collection) this.backingMap.get(key);
		if (collection == null) {
			// The new collection enters the map only after its first add succeeds, so put never
			// stores an empty collection.
			Collection created = createCollection();
			if (created.add(value)) {
				this.totalSize++;
				this.backingMap.put(key, created);
				return true;
			}
			throw new AssertionError("New Collection violated the Collection spec");
		} else if (collection.add(value)) {
			this.totalSize++;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final Map backingMap() {
		return this.backingMap;
	}

	@Override
	public final Iterator entryIterator() {
		return createEntryIterator();
	}

	@Override
	public final int size() {
		return this.totalSize;
	}
}
