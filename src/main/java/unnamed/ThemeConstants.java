package unnamed;

/** Theme values. */
public final class ThemeConstants {
    /** The default, no theme attribute. */
    public static final int DEFAULT = 0;

    private ThemeConstants() {
    }
}
