package unnamed;

/** Marks the synthetic constructors that fill in default arguments; callers pass null. */
public final class DefaultsMarker {
    private DefaultsMarker() {}
}
