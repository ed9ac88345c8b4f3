package unnamed;

/** The text helpers of {@link StringUtils}, under the names PdfDownloadTask uses. */
public final class TextUtils extends StringUtils {
    public static String stripParameters(String contentType) { return mediaTypePart(contentType); }
}
