/*
 * Checks a map-backed multimap, a hash-probed immutable set, a list builder, an
 * iterable-to-immutable wrapper and a value range with open and closed bounds. The multimap tests
 * go through its views: get, keySet, asMap, values and the entry collection. They assert that a
 * change through any view shows in the total size and the key set.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionFragmentsTest {

    /** A list multimap as a caller of MultimapBase writes it. */
    static final class ListMultimap extends MultimapBase {
        /**
         * Backs the multimap with a HashMap from key to collection; createCollection supplies an
         * ArrayList per key, so values keep insertion order and allow duplicates.
         */
        ListMultimap() {
            super(new HashMap());
        }

        @Override
        public Collection createCollection() {
            return new ArrayList();
        }
    }

    @Test
    public void multimapKeepsValuesPerKey() {
        ListMultimap m = new ListMultimap();
        // put reports true when the value was added.
        assertTrue(m.put("a", 1));
        m.put("a", 2);
        m.put("b", 3);
        assertEquals(3, m.size());
        assertEquals(List.of(1, 2), m.get("a"));
        assertTrue(m.containsValue(3));
        assertFalse(m.containsValue(4));
        assertEquals(Set.of("a", "b"), m.keySet());
        assertEquals(Map.of("a", List.of(1, 2), "b", List.of(3)), m.asMap());
        // Removing the only value of b drops b from keySet, and removing an absent pair returns
        // false.
        assertTrue(m.remove("b", 3));
        assertFalse(m.remove("c", 3));
        assertEquals(Set.of("a"), m.keySet());
        assertEquals(2, m.size());
        m.clear();
        assertEquals(0, m.size());
        assertTrue(m.asMap().isEmpty());
    }

    @Test
    public void multimapViewsKeepTotalAndKeys() {
        ListMultimap m = new ListMultimap();
        // The list returned for an absent key is live: adding 5 to it creates key x and raises
        // size to 1.
        List x = m.get("x");
        x.add(5);
        assertEquals(1, m.size());
        assertEquals(List.of(5), m.get("x"));
        m.put("y", 6);
        m.put("y", 7);
        // Removing a key through keySet or asMap takes all of its values off the total, here from
        // 3 to 1 and then to 0.
        m.keySet().remove("y");
        assertEquals(1, m.size());
        m.asMap().remove("x");
        assertEquals(0, m.size());
        assertFalse(m.keySet().contains("x"));
        try {
            // Calling remove before next on the key iterator throws IllegalStateException.
            m.keySet().iterator().remove();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void multimapValuesAndEntriesViews() {
        ListMultimap m = new ListMultimap();
        m.put("red", 10);
        m.put("red", 11);
        m.put("blue", 20);
        // getValueCollection holds one key/value entry per value, and removing an entry drops only
        // that value, leaving size 2.
        Collection entries = m.getValueCollection();
        assertEquals(3, entries.size());
        assertEquals(Set.of(Map.entry("red", 10), Map.entry("red", 11), Map.entry("blue", 20)), new HashSet(entries));
        assertTrue(entries.remove(Map.entry("red", 10)));
        assertFalse(entries.contains(Map.entry("red", 10)));
        assertEquals(2, m.size());
        m.put("red", 10);
        Collection values = m.values();
        assertEquals(Set.of(10, 11, 20), new HashSet(values));
        assertEquals(3, values.size());
        assertTrue(values.contains(11));
        assertFalse(values.contains(12));
        // Clearing the values view empties both the multimap and its map view.
        values.clear();
        assertTrue(m.isEmpty());
        assertTrue(m.asMap().isEmpty());
    }

    @Test
    public void immutableSetProbesTableAndCopiesInOrder() {
        // Builds the table the way the set reads it. Each element goes to slot spreadHash(e) & 7,
        // and a taken slot sends it on to the next one, wrapping around. The mask only works
        // because the table has 8 slots, a power of two.
        Object[] elements = {7, 15, 2};
        Object[] table = new Object[8];
        for (Object e : elements) {
            int i = MathUtils.spreadHash(e) & 7;
            while (table[i] != null) i = (i + 1) & 7;
            table[i] = e;
        }
        ImmutableSetImpl set = new ImmutableSetImpl(24, 7, 3, elements, table);
        assertTrue(set.contains(15));
        assertTrue(set.contains(2));
        // 23 is absent, and null is answered with false rather than an exception.
        assertFalse(set.contains(23));
        assertFalse(set.contains(null));
        assertFalse(ImmutableSetImpl.EMPTY.contains(7));
        Object[] dst = new Object[6];
        // Elements are written in insertion order from offset 3, and the return is the index after
        // the last one, 3 + 3 = 6.
        assertEquals(6, set.copyIntoArray(3, dst));
        assertArrayEquals(new Object[] {null, null, null, 7, 15, 2}, dst);
        // asList keeps the order 7, 15, 2, while set equality ignores order.
        assertEquals(List.of(7, 15, 2), set.asList());
        assertEquals(Set.of(2, 7, 15), set);
    }

    @Test
    public void argBuilderCopiesBeforeWritingAfterBuild() {
        // Capacity 1 is exceeded by the second append. A list already built doesn't change when
        // the builder appends later, so the builder copies before writing.
        ArgBuilder builder = new ArgBuilder(1);
        builder.append("x").append("y");
        List first = builder.build();
        builder.append("z");
        assertEquals(List.of("x", "y"), first);
        assertEquals(List.of("x", "y", "z"), builder.build());
        try {
            // Built lists are unmodifiable.
            first.add("w");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void toImmutableWrapperCopiesAnyIterable() {
        // Any Iterable is accepted, including lambdas that are not Collections. An empty one maps
        // to the shared ReadOnlyList.EMPTY, and sizes 1 and 5 cover one and several elements.
        assertEquals(List.of(1, 2), AppHelper.toImmutableWrapper(new ArrayDeque<>(List.of(1, 2))).list);
        assertSame(ReadOnlyList.EMPTY, AppHelper.toImmutableWrapper(Collections::emptyIterator).list);
        assertEquals(List.of(1), AppHelper.toImmutableWrapper(() -> List.<Object>of(1).iterator()).list);
        assertEquals(List.of(1, 2, 3, 4, 5), AppHelper.toImmutableWrapper(() -> List.<Object>of(1, 2, 3, 4, 5).iterator()).list);
    }

    @Test
    public void valueRangeTestsBoundsAndRefusesInvertedOnes() {
        // belowValue as the lower bound and aboveValue as the upper include both ends, 1 and 5.
        // The swapped pairing excludes them.
        ValueRange closed = new ValueRange(RangeBound.belowValue(1), RangeBound.aboveValue(5));
        ValueRange open = new ValueRange(RangeBound.aboveValue(1), RangeBound.belowValue(5));
        assertTrue(closed.apply(1) && closed.apply(5));
        assertFalse(closed.apply(0) || closed.apply(6));
        assertFalse(open.apply(1) || open.apply(5));
        assertTrue(open.apply(3) && ValueRange.ALL.apply(Integer.MIN_VALUE));
        assertEquals("[1..5]", closed.toString());
        assertEquals("(1..5)", open.toString());
        // ALL prints with open brackets around both infinities.
        assertEquals("(-\u221e..+\u221e)", ValueRange.ALL.toString());
        ValueRange same = new ValueRange(RangeBound.belowValue(1), RangeBound.aboveValue(5));
        assertEquals(closed, same);
        assertEquals(closed.hashCode(), same.hashCode());
        assertNotEquals(closed, open);
        try {
            // A lower bound above the upper one is refused, and the message shows the bounds as
            // given.
            new ValueRange(RangeBound.belowValue(5), RangeBound.belowValue(1));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid range: [5..1)", e.getMessage());
        }
        try {
            // A null value throws NullPointerException instead of being answered false.
            closed.apply(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
