package unnamed;

/** The text helpers of {@link StringUtils}, under another name. */
public final class StringPrefixUtils extends StringUtils {}
