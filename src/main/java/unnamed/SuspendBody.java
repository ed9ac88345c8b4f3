package unnamed;

import kotlin.coroutines.Continuation;

/** A suspend function: returns its result, or COROUTINE_SUSPENDED and resumes the continuation later. */
public interface SuspendBody {
    Object invoke(Object argument, Continuation continuation);
}
