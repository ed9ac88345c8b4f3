package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * A suspend function's continuation, run by Kotlin's own machinery: resumeWith calls
 * invokeSuspend and passes its result (or exception) on to the completion, unless it suspended.
 */
public abstract class ContinuationBase extends ContinuationImpl {
    public ContinuationBase(Continuation completion) {
        super(completion);
    }
}
