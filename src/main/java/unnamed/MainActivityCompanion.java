package unnamed;

/**
 * MainActivity's companion holder. MainActivity keeps one instance; it has no members of its own.
 */
public final class MainActivityCompanion {
}
