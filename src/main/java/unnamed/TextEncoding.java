package unnamed;

/** {@link Charsets#UTF_8} under the name DocumentDownloadTask uses. */
public final class TextEncoding extends Charsets {
    public static final java.nio.charset.Charset DEFAULT = UTF_8;
}
