package unnamed;

/** {@link Charsets#UTF_8} under the names PdfDownloadTask uses. */
public final class TextCharsets extends Charsets {
    public static final java.nio.charset.Charset ENCODING = UTF_8;
    public static final java.nio.charset.Charset DECODING = UTF_8;
}
