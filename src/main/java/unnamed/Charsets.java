package unnamed;

/** UTF-8, the one charset the code encodes and decodes with (Kotlin's Charsets.UTF_8). */
public class Charsets {
    public static final java.nio.charset.Charset UTF_8 = kotlin.text.Charsets.UTF_8;
}
