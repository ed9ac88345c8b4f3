package unnamed;

/** The map helper of {@link MapBuilder}, under another name. */
public final class MapUtils extends MapBuilder {}
