package unnamed;

/** The text helpers of {@link StringUtils}, under the names PdfCacheUtils uses. */
public final class StringHelpers extends StringUtils {
    public static String substringAfterLastOr(String text, char delimiter, String missing) { return substringAfterLast(text, delimiter, missing); }

    public static String replaceChars(String text, char... chars) { return trimChars(text, chars); }

    public static String trimEdges(String text) { return toTrimmedString(text); }
}
