package unnamed;

/** The job of a scoped coroutine: it runs inside its parent rather than apart from it. */
public class ScopedJob extends CoroutineJob {
    public ScopedJob(CoroutineJob parent) {
        super(parent);
    }
}
