package unnamed;

/** The same pair as {@link Pair}, under the name the media and device code use. */
public final class FileTypeEntry extends Pair {
    public FileTypeEntry(Object first, Object second) { super(first, second); }
}
