package unnamed;

import java.io.Serializable;

/**
 * One end of a ValueRange: a point just below a value, just above it, below all values or above
 * all values. Bounds order by that point, so a bound below v sorts before the bound above v.
 */
public final class RangeBound implements Comparable<RangeBound>, Serializable {
    private static final int BELOW_ALL_KIND = 0;
    private static final int BELOW_VALUE = 1;
    private static final int ABOVE_VALUE = 2;
    private static final int ABOVE_ALL_KIND = 3;

    public static final RangeBound BELOW_ALL = new RangeBound(BELOW_ALL_KIND, null);
    public static final RangeBound ABOVE_ALL = new RangeBound(ABOVE_ALL_KIND, null);

    public final int kind;
    public final Comparable endpoint;

    private RangeBound(int kind, Comparable endpoint) {
        this.kind = kind;
        this.endpoint = endpoint;
    }

    /** The bound just below value: as a lower bound it includes value, as an upper bound not. */
    public static RangeBound belowValue(Comparable value) {
        return new RangeBound(BELOW_VALUE, value);
    }

    /** The bound just above value: as a lower bound it excludes value, as an upper bound not. */
    public static RangeBound aboveValue(Comparable value) {
        return new RangeBound(ABOVE_VALUE, value);
    }

    /** True when this bound lies below value. */
    public boolean isLessThan(Comparable value) {
        switch (kind) {
            case BELOW_ALL_KIND:
                return true;
            case BELOW_VALUE:
                return endpoint.compareTo(value) <= 0;
            case ABOVE_VALUE:
                return endpoint.compareTo(value) < 0;
            default:
                return false;
        }
    }

    public void describeAsLower(StringBuilder sb) {
        switch (kind) {
            case BELOW_ALL_KIND:
                sb.append("(-\u221e");
                return;
            case BELOW_VALUE:
                sb.append('[').append(endpoint);
                return;
            case ABOVE_VALUE:
                sb.append('(').append(endpoint);
                return;
            default:
                sb.append("(+\u221e");
        }
    }

    public void describeAsUpper(StringBuilder sb) {
        switch (kind) {
            case BELOW_ALL_KIND:
                sb.append("-\u221e)");
                return;
            case BELOW_VALUE:
                sb.append(endpoint).append(')');
                return;
            case ABOVE_VALUE:
                sb.append(endpoint).append(']');
                return;
            default:
                sb.append("+\u221e)");
        }
    }

    @Override
    public int compareTo(RangeBound other) {
        if (kind == BELOW_ALL_KIND || kind == ABOVE_ALL_KIND
                || other.kind == BELOW_ALL_KIND || other.kind == ABOVE_ALL_KIND) {
            return Integer.compare(kind, other.kind);
        }
        int result = endpoint.compareTo(other.endpoint);
        return result != 0 ? result : Integer.compare(kind, other.kind);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RangeBound && compareTo((RangeBound) obj) == 0;
    }

    @Override
    public int hashCode() {
        return endpoint == null ? kind : endpoint.hashCode() * 31 + kind;
    }
}
