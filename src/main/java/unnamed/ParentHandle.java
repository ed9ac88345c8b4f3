package unnamed;

/** A child job's link to its parent job. */
public final class ParentHandle {
    private final CoroutineJob parent;

    public ParentHandle(CoroutineJob parent) {
        this.parent = parent;
    }

    public CoroutineJob getParent() {
        return parent;
    }
}
