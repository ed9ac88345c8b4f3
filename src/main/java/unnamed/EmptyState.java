package unnamed;

/** The saved state with nothing in it, which stands for an absent super state. */
public final class EmptyState extends AbsSavedState {
}
