package unnamed;

/** Hash helpers of the hash-table sets. */
public final class MathUtils {
    private MathUtils() {}

    /** The object's hash code with its high bits folded into the low ones, as table indexes use. */
    public static int spreadHash(Object obj) {
        int h = obj.hashCode();
        return h ^ (h >>> 16);
    }
}
