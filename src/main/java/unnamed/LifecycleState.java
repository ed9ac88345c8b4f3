package unnamed;

/** The states of a lifecycle, in order: a state compares below the ones it comes before. */
public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
