/*
 * Range condition over Comparable values, bounded by two RangeBound objects, with ALL running from
 * BELOW_ALL to ABOVE_ALL. The constructor rejects inverted or impossible bounds, and apply tests a
 * value against both. equals, hashCode and toString all derive from the pair.
 */
package unnamed;

import java.io.Serializable;

public final class ValueRange implements Condition, Serializable {
    public static final ValueRange ALL = new ValueRange(RangeBound.BELOW_ALL, RangeBound.ABOVE_ALL);
    public final RangeBound lowerBound;
    public final RangeBound upperBound;

    public ValueRange(RangeBound lowerBound, RangeBound upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        // Rejects a lower bound after the upper one, a lower bound of ABOVE_ALL, or an upper bound
        // of BELOW_ALL. invalidArgument throws; the throw null after it is never reached.
        if (lowerBound.compareTo(upperBound) > 0 || lowerBound == RangeBound.ABOVE_ALL || upperBound == RangeBound.BELOW_ALL) {
            // The message uses the same lower..upper text that toString produces.
            StringBuilder sb = new StringBuilder(16);
            lowerBound.describeAsLower(sb);
            sb.append("..");
            upperBound.describeAsUpper(sb);
            Logger.invalidArgument("Invalid range: ".concat(sb.toString()));
            throw null;
        }
    }

    @Override // unnamed.Condition
    public final boolean apply(Object value) {
        Comparable comparable = (Comparable) value;
        // Fails with NullPointerException on a null value before any bound is consulted.
        comparable.getClass();
        // A value passes when the lower bound is below it and the upper bound is not. Whether each
        // end is inclusive is decided by RangeBound.isLessThan.
        return this.lowerBound.isLessThan(comparable) && !this.upperBound.isLessThan(comparable);
    }

    public final boolean equals(Object obj) {
        if (obj instanceof ValueRange) {
            ValueRange range = (ValueRange) obj;
            if (this.lowerBound.equals(range.lowerBound) && this.upperBound.equals(range.upperBound)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.upperBound.hashCode() + (this.lowerBound.hashCode() * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder(16);
        this.lowerBound.describeAsLower(sb);
        sb.append("..");
        this.upperBound.describeAsUpper(sb);
        return sb.toString();
    }
}
