package unnamed;

/** The same pair as {@link Pair}, under the name PdfDownloadTask uses. */
public final class KeyValue extends Pair {
    public KeyValue(Object first, Object second) { super(first, second); }
}
