/*
 * Serves four kinds of collection view from one class. Each operation switches on type and casts
 * delegate to GroupedMap (0), MultimapBase (1), CompactMap (2) or AbstractMap (any other value).
 * Type 0 acts on Map.Entry objects, keyed into the grouped map's backing collections. The other
 * types act on values. Writes such as clear and remove go through to the backing container.
 * Operations a type does not handle fall back to AbstractCollection, which works through
 * iterator().
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Values or entries view whose backing container is selected by type (3 = plain map values).
public class SwitchingCollectionView extends AbstractCollection {
    /**
     * Fixed at construction, and the class of delegate must match it, or the casts below throw
     * ClassCastException.
     */
    public final int type;
    public final Object delegate;

    /**
     * Shortcut for wrapping a plain AbstractMap, which always gives type 3.
     */
    public SwitchingCollectionView(AbstractMap map) {
        this.type = 3;
        this.delegate = map;
    }

    public SwitchingCollectionView(int type, Object delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    @Override
    public final void clear() {
        // Clearing the view clears the whole backing container, not just a copy.
        switch (type) {
            case 0:
                ((GroupedMap) delegate).clear();
                return;
            case 1:
                ((MultimapBase) delegate).clear();
                return;
            case 2:
                ((CompactMap) delegate).clear();
                return;
            default:
                ((AbstractMap) delegate).clear();
                return;
        }
    }

    @Override
    public boolean contains(Object value) {
        switch (type) {
            case 0:
                // For type 0, only a Map.Entry can match. An entry (k, v) is present when the
                // collection stored under k in backingMap holds v; a missing key or a non-entry
                // gives false.
                if (value instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) value;
                    Collection collection = (Collection) ((GroupedMap) delegate).backingMap().get(entry.getKey());
                    return collection != null && collection.contains(entry.getValue());
                }
                return false;
            case 1:
                return ((MultimapBase) delegate).containsValue(value);
            case 3:
                return ((AbstractMap) delegate).containsValue(value);
            default:
                // Type 2 has no shortcut here, so AbstractCollection scans the iterator linearly.
                return super.contains(value);
        }
    }

    @Override
    public boolean isEmpty() {
        switch (type) {
            case 3:
                return ((AbstractMap) delegate).isEmpty();
            default:
                return super.isEmpty();
        }
    }

    @Override
    public final Iterator iterator() {
        switch (type) {
            case 0:
                return ((GroupedMap) delegate).entryIterator();
            case 1:
                return new ElementIterator((MultimapBase) delegate, 0);
            case 2: {
                CompactMap compactMap = (CompactMap) delegate;
                // When the CompactMap has a delegate map, its values are iterated directly;
                // otherwise CompactMapIterator walks the compact map itself.
                Map map = compactMap.delegateOrNull();
                return map != null ? map.values().iterator() : new CompactMapIterator(compactMap, 2);
            }
            default: {
                Iterator backingIterator = ((AbstractMap) delegate).entrySet().iterator();
                // Types 3 and any unknown type iterate the map's entry set through MappedIterator.
                return new MappedIterator(backingIterator, 1);
            }
        }
    }

    @Override
    public boolean remove(Object value) {
        switch (type) {
            case 0:
                if (value instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) value;
                    // Removes only that single key/value pair from the grouped map, not every
                    // value under the key.
                    return ((GroupedMap) delegate).remove(entry.getKey(), entry.getValue());
                }
                return false;
            case 3: {
                Map map = (AbstractMap) delegate;
                try {
                    // AbstractCollection.remove uses the iterator's remove. If that is
                    // unsupported, the fallback deletes only the first key whose value matches,
                    // e.g. removing 1 from {a=1, b=1} drops just one of the two keys.
                    return super.remove(value);
                } catch (UnsupportedOperationException ignored) {
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (EqualityUtils.areEqual(value, entry.getValue())) {
                            map.remove(entry.getKey());
                            return true;
                        }
                    }
                    return false;
                }
            }
            default:
                return super.remove(value);
        }
    }

    @Override
    public boolean removeAll(Collection values) {
        switch (type) {
            case 3: {
                Map map = (AbstractMap) delegate;
                try {
                    return super.removeAll(values);
                } catch (UnsupportedOperationException ignored) {
                    // The fallback collects every key whose value is in values and then removes
                    // them through keySet, so duplicates of a value all go. The result is true if
                    // any key was removed.
                    Set keys = new HashSet();
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (values.contains(entry.getValue())) {
                            keys.add(entry.getKey());
                        }
                    }
                    return map.keySet().removeAll(keys);
                }
            }
            default:
                return super.removeAll(values);
        }
    }

    @Override
    public boolean retainAll(Collection values) {
        switch (type) {
            case 3: {
                Map map = (AbstractMap) delegate;
                try {
                    return super.retainAll(values);
                } catch (UnsupportedOperationException ignored) {
                    // The kept keys are those whose value appears in values. keySet().retainAll
                    // then drops all other keys and reports whether anything changed.
                    Set keys = new HashSet();
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (values.contains(entry.getValue())) {
                            keys.add(entry.getKey());
                        }
                    }
                    return map.keySet().retainAll(keys);
                }
            }
            default:
                return super.retainAll(values);
        }
    }

    @Override
    public final int size() {
        switch (type) {
            case 0:
                return ((GroupedMap) delegate).size();
            case 1:
                return ((MultimapBase) delegate).totalSize;
            case 2:
                return ((CompactMap) delegate).size();
            default:
                return ((AbstractMap) delegate).size();
        }
    }
}
