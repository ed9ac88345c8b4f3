package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CancellableContinuation;

/** A channel close handler that resumes the waiting continuation, whatever the close cause. */
public final class ResumeOnClose implements Function1<Throwable, Unit> {
    private final CancellableContinuation<Unit> continuation;

    public ResumeOnClose(CancellableContinuation<Unit> continuation) {
        this.continuation = continuation;
    }

    @Override
    public Unit invoke(Throwable cause) {
        continuation.resumeWith(Unit.INSTANCE);
        return Unit.INSTANCE;
    }
}
