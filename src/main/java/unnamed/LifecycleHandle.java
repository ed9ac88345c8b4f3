package unnamed;

/** A lifecycle that observers can follow. */
public abstract class LifecycleHandle {
    public abstract void addObserver(RecreationObserver observer);

    public abstract void removeObserver(RecreationObserver observer);
}
