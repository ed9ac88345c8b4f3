package unnamed;

import java.io.Serializable;

/**
 * A range between two bounds. apply is true when lowerBound.isLessThan(v) holds and
 * upperBound.isLessThan(v) does not.
 */
public final class ValueRange implements Condition, Serializable {
    public static final ValueRange ALL = new ValueRange(RangeBound.BELOW_ALL, RangeBound.ABOVE_ALL);
    public final RangeBound lowerBound;
    public final RangeBound upperBound;

    public ValueRange(RangeBound cut, RangeBound cut2) {
        this.lowerBound = cut;
        this.upperBound = cut2;
        // Rejects a lower bound after the upper one, a lower bound of ABOVE_ALL, or an upper bound
        // of BELOW_ALL. invalidArgument throws; the throw null after it is never reached.
        if (cut.compareTo(cut2) > 0 || cut == RangeBound.ABOVE_ALL || cut2 == RangeBound.BELOW_ALL) {
            StringBuilder sb = new StringBuilder(16);
            cut.describeAsLower(sb);
            sb.append("..");
            cut2.describeAsUpper(sb);
            Logger.invalidArgument("Invalid range: ".concat(sb.toString()));
            throw null;
        }
    }

    @Override // unnamed.Condition
    public final boolean apply(Object obj) {
        Comparable comparable = (Comparable) obj;
        // Forces a NullPointerException on null input before the bounds are consulted.
        comparable.getClass();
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
