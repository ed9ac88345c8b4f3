package unnamed;

/** The throw helpers of {@link Logger}, under another name. */
public final class ErrorReporter extends Logger {}
