package unnamed;

/** The helpers of {@link FileUtils}, under another name. */
public final class FileHelpers extends FileUtils {}
