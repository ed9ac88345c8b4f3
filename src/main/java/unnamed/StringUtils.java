package unnamed;

import kotlin.text.StringsKt;

/**
 * The text helpers the download, share and notification code calls, handed on to Kotlin's
 * kotlin.text. StringHelpers, TextUtils and StringPrefixUtils are this class under other names.
 */
public class StringUtils {
    /** Whitespace removed from both ends. */
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String toTrimmedString(CharSequence text) {
        return StringsKt.trim(text).toString();
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    /**
     * The first index of c in text, or -1. The third argument is the mask of the Kotlin default
     * arguments the call was compiled with: the search always starts at 0 and is case-sensitive,
     * so {@code indexOf(name, '.', 2) >= 0} asks whether name contains a '.'.
     */
    public static int indexOf(CharSequence text, char c, int defaultsMask) {
        return StringsKt.indexOf(text, c, 0, false);
    }

    public static int indexOfAny(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOfAny(text, chars, startIndex, ignoreCase);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    /** The part after the last delimiter, or missing when there is none. */
    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    /** A file name without its extension: the part before the last '.', or missing when there is none. */
    public static String substringBeforeLast(String fileName, String missing) {
        return StringsKt.substringBeforeLast(fileName, '.', missing);
    }

    public static String baseName(String fileName, String missing) {
        return substringBeforeLast(fileName, missing);
    }

    /** A Content-Type without its parameters: "text/html; charset=UTF-8" gives "text/html". */
    public static String mediaTypePart(String contentType) {
        return StringsKt.substringBefore(contentType, ';', contentType);
    }

    public static String substringBeforeSeparator(String contentType) {
        return mediaTypePart(contentType);
    }

    /** The given characters removed from both ends. */
    public static String trimChars(String text, char... chars) {
        return StringsKt.trim(text, chars);
    }

    /** The given characters removed from the end. */
    public static String trimEnd(String text, char... chars) {
        return StringsKt.trimEnd(text, chars);
    }
}
