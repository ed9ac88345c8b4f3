package unnamed;

import kotlin.coroutines.CoroutineContext;

/** Guards a flow collector: emissions must come from the context it collects in. */
public final class FlowCollectorGuard {
    public final CoroutineContext collectContext;

    public FlowCollectorGuard(CoroutineContext collectContext) {
        this.collectContext = collectContext;
    }
}
