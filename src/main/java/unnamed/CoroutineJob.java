package unnamed;

/**
 * The job of a coroutine, kept in its context under CoroutineKeys.JOB. A child job holds a handle
 * to its parent in parentHandle, which is read through Unsafe at PARENT_HANDLE_OFFSET.
 */
public class CoroutineJob extends ContextElement {
    public static final long PARENT_HANDLE_OFFSET;

    static {
        try {
            PARENT_HANDLE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(CoroutineJob.class.getDeclaredField("parentHandle"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private volatile ParentHandle parentHandle;

    /** A job with the given parent, or a root job when parent is null. */
    public CoroutineJob(CoroutineJob parent) {
        super(CoroutineKeys.JOB);
        if (parent != null) {
            parentHandle = new ParentHandle(parent);
        }
    }
}
