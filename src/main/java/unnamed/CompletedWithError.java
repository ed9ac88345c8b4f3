package unnamed;

import kotlinx.coroutines.CompletedExceptionally;

/**
 * The state of a coroutine that ended with an exception: kotlinx-coroutines' own completion state,
 * so a ScopeJob completed with it fails as any other coroutine does.
 */
public class CompletedWithError extends CompletedExceptionally {
    public CompletedWithError(Throwable cause, boolean handled) {
        super(cause, handled);
    }
}
