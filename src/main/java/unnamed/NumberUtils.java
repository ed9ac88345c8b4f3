package unnamed;

import kotlin.text.StringsKt;

public final class NumberUtils {
    /** The decimal int text stands for, or null when it is not one. */
    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
