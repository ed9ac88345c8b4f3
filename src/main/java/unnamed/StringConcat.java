/*
 * Joins string pieces, either with + or by appending to a given builder.
 */
package unnamed;

/** Joins the parts of a string built in pieces. */
public abstract class StringConcat {

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Appends into prefix itself, so the builder keeps the added text.
     */
    public static String concat(StringBuilder prefix, String second, String third) {
        return prefix.append(second).append(third).toString();
    }

    public static String concatLong(StringBuilder prefix, long value, String suffix) {
        return prefix.append(value).append(suffix).toString();
    }
}
