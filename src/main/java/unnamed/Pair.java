package unnamed;

/**
 * Two values read as {@code first} and {@code second}; the entries the map helpers build maps
 * from, and the name and MIME type MediaDownloadUtils resolves.
 */
public class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
