/*
 * Checks long arithmetic helpers against exact results: saturated multiply, checked add, rounded
 * division and gcd. It also checks text, element and list helpers and a JSON log response parser.
 * Division and gcd are compared with BigDecimal and BigInteger over small grids of signs and
 * rounding modes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberTextHelpersTest {

    /**
     * Passes only if call throws an instance of type. On a normal return, fail's AssertionError is
     * itself caught and then rejected by isInstance, with a message naming the expected type.
     */
    private static void assertThrows(Class<? extends Throwable> type, Runnable call) {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Throwable t) {
            assertTrue(t.toString(), type.isInstance(t));
        }
    }

    @Test
    public void multiplySaturatedClampsOnlyOnOverflow() {
        assertEquals(-15, AppHelper.multiplySaturated(3, -5));
        // 2^31 * 2^31 = 2^62 still fits, while 2^32 * 2^31 = 2^63 overflows and clamps to
        // MAX_VALUE.
        assertEquals(1L << 62, AppHelper.multiplySaturated(1L << 31, 1L << 31));
        assertEquals(Long.MAX_VALUE, AppHelper.multiplySaturated(1L << 32, 1L << 31));
        // Clamping follows the sign of the true product: MIN_VALUE * -1 is 2^63, one past
        // MAX_VALUE.
        assertEquals(Long.MIN_VALUE, AppHelper.multiplySaturated(Long.MAX_VALUE, -2));
        assertEquals(Long.MAX_VALUE, AppHelper.multiplySaturated(Long.MIN_VALUE, -1));
    }

    @Test
    public void checkedAddThrowsOnOverflow() {
        // Mixed signs cannot overflow: MAX_VALUE + MIN_VALUE = -1.
        assertEquals(-1, AppHelper.checkedAdd(Long.MAX_VALUE, Long.MIN_VALUE));
        assertThrows(ArithmeticException.class, () -> AppHelper.checkedAdd(Long.MAX_VALUE, 1));
        assertThrows(ArithmeticException.class, () -> AppHelper.checkedAdd(Long.MIN_VALUE, -1));
    }

    @Test
    public void divideRoundedMatchesBigDecimalInEveryMode() {
        // Every mode but UNNECESSARY is compared with BigDecimal division at scale 0. The grid
        // includes ties such as 7/2 = 3.5 and 5/-2 = -2.5, where the HALF modes differ.
        for (RoundingMode mode : RoundingMode.values()) {
            if (mode == RoundingMode.UNNECESSARY) continue;
            for (long p : new long[] {7, -7, 5, -5, 9, 10}) {
                for (long q : new long[] {2, -2, 4, 3}) {
                    long expected = BigDecimal.valueOf(p).divide(BigDecimal.valueOf(q), 0, mode).longValue();
                    assertEquals(p + "/" + q + " " + mode, expected, AppHelper.divideRounded(p, q, mode));
                }
            }
        }
        // UNNECESSARY accepts only exact quotients such as 6/2, and a zero divisor throws even
        // with DOWN.
        assertEquals(3, AppHelper.divideRounded(6, 2, RoundingMode.UNNECESSARY));
        assertThrows(ArithmeticException.class, () -> AppHelper.divideRounded(7, 2, RoundingMode.UNNECESSARY));
        assertThrows(ArithmeticException.class, () -> AppHelper.divideRounded(7, 0, RoundingMode.DOWN));
    }

    @Test
    public void gcdOfNonNegatives() {
        // The pairs cover a zero on either side, where gcd(x, 0) is x, and a large power of two; a
        // negative input is refused.
        long[][] pairs = {{12, 18}, {0, 5}, {5, 0}, {1L << 40, 96}};
        for (long[] p : pairs) {
            assertEquals(BigInteger.valueOf(p[0]).gcd(BigInteger.valueOf(p[1])).longValue(), AppHelper.gcd(p[0], p[1]));
        }
        assertThrows(IllegalArgumentException.class, () -> AppHelper.gcd(-1, 2));
    }

    @Test
    public void textHelpers() {
        // Characters alternate, starting with the first string, which may be one longer than the
        // second, as with 3 and 2 here. A first string shorter than the second is refused.
        assertEquals("abcde", AppHelper.interleave("ace", "bd"));
        assertEquals("acbd", AppHelper.interleave("ab", "cd"));
        assertThrows(IllegalArgumentException.class, () -> AppHelper.interleave("a", "bc"));
        assertFalse(AppHelper.charsEqual('a', 'A', false));
        assertTrue(AppHelper.charsEqual('a', 'A', true));
        // Uppercase forms differ, lowercase forms are both theta.
        assertTrue(AppHelper.charsEqual('\u03F4', '\u0398', true));
        assertFalse(AppHelper.charsEqual('a', 'b', true));
        // Quotes and the backslash get a backslash. Bytes 7 to 13 become letter escapes, and the
        // other unprintable bytes become three octal digits, so 0 gives \000 and 0xFF gives \377.
        byte[] bytes = {'"', '\'', '\\', 7, 8, 9, 10, 11, 12, 13, 'A', 0, (byte) 0xFF};
        assertEquals("\\\"\\'\\\\\\a\\b\\t\\n\\v\\f\\rA\\000\\377", AppHelper.escapeBytes(new ByteSequence(bytes)));
    }

    @Test
    public void elementHelpers() {
        Iterable<Object> walked = () -> List.<Object>of(1, 2, 3).iterator();
        Iterable<Object> none = Collections::emptyIterator;
        // Lists, plain iterables walked to the end and sorted sets all work; for a sorted set the
        // last element is the largest, 9. Empty input gives null.
        assertEquals(3, AppHelper.lastOrNullOf(List.of(1, 2, 3)));
        assertEquals(3, AppHelper.lastOrNullOf(walked));
        assertEquals(9, AppHelper.lastOrNullOf(new TreeSet<>(List.of(9, 1))));
        assertNull(AppHelper.lastOrNullOf(List.of()));
        assertNull(AppHelper.lastOrNullOf(none));
        assertEquals(3, AppHelper.lastElement(List.of(1, 2, 3)));
        assertEquals(3, AppHelper.lastElement(walked));
        // lastElement throws NoSuchElementException on empty input instead of returning null.
        assertThrows(NoSuchElementException.class, () -> AppHelper.lastElement(List.of()));
        assertThrows(NoSuchElementException.class, () -> AppHelper.lastElement(none));
        assertEquals("a", AppHelper.firstNonNull("a", "b"));
        assertEquals("b", AppHelper.firstNonNull(null, "b"));
        // When both arguments are null, firstNonNull throws NullPointerException.
        assertThrows(NullPointerException.class, () -> AppHelper.firstNonNull(null, null));
        assertEquals(1, AppHelper.firstOrDefault(List.of(1, 2), "d"));
        assertEquals("d", AppHelper.firstOrDefault(List.of(), "d"));
    }

    @Test
    public void removeIfRangeDropsRangeAndMatchesAboveEnd() {
        List<Object> list = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        // Indices 2 to 4 go whatever their value (2, 3, 4). From index 5 on, only even values go
        // (6, 8). The even 0 below the range stays.
        AppHelper.removeIfRange(list, v -> (Integer) v % 2 == 0, 2, 5);
        assertEquals(List.of(0, 1, 5, 7, 9), list);
    }

    @Test
    public void logResponseParsesWaitAndClosesReader() throws IOException {
        // Nested objects and arrays before the field are skipped, and the wait is read from a
        // string value. The reader is closed afterwards, so a further read throws IOException.
        BufferedReader reader = new BufferedReader(new StringReader(
                "{\"a\":{\"b\":[1]},\"nextRequestWaitMillis\":\"1500\",\"c\":1}"));
        assertEquals(new LogResponse(1500), LogResponse.parse(reader));
        try {
            reader.read();
            fail();
        } catch (IOException closed) {
        }
        try {
            // Without the field, parse throws IOException with this message.
            LogResponse.parse(new BufferedReader(new StringReader("{\"x\":1}")));
            fail();
        } catch (IOException e) {
            assertEquals("Response is missing nextRequestWaitMillis field.", e.getMessage());
        }
    }
}
