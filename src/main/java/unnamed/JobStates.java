package unnamed;

import kotlinx.coroutines.JobSupportKt;

/** The job states of kotlinx-coroutines that callers of a ScopeJob compare against. */
public final class JobStates {
    /** Returned by makeCompletingOnce while the job still waits for its children. */
    public static final Object COMPLETING_WAITING_CHILDREN = JobSupportKt.COMPLETING_WAITING_CHILDREN;

    private JobStates() {
    }

    /** The value a completed state carries. */
    public static Object unboxState(Object state) {
        return JobSupportKt.unboxState(state);
    }
}
