package unnamed;

/** The helpers of {@link Closeables}, under another name. */
public final class CloseableUtils extends Closeables {}
