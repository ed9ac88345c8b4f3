package unnamed;

import kotlin.coroutines.CoroutineContext;

/** The key of a ContextElement in a coroutine context; keys are told apart by identity. */
public final class ContextKey implements CoroutineContext.Key<ContextElement> {
}
