package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

/** A scoped coroutine (as coroutineScope creates) that resumes uCont when it completes. */
public class ScopeJob extends ScopeCoroutine<Object> {
    public ScopeJob(CoroutineContext context, Continuation<Object> uCont) {
        super(context, uCont);
    }

    /**
     * Completes the job with the given result or CompletedWithError and returns the state it
     * reached: the final state, or JobStates.COMPLETING_WAITING_CHILDREN.
     */
    public final Object makeCompletingOnce(Object proposedUpdate) {
        return makeCompletingOnce$kotlinx_coroutines_core(proposedUpdate);
    }
}
