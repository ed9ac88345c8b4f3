/*
 * Continuation frame for a SuspendBody. On resumption it saves the result, sets label's sign bit
 * and re-enters the owner's invoke with itself.
 */
package unnamed;

public final class ResumeContinuation extends ContinuationBase {
    public ScopeState scope;
    public Object result;
    public int label;
    public final SuspendBody owner;

    public ResumeContinuation(SuspendBody suspendBody, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = suspendBody;
    }

    @Override // unnamed.ContinuationBase
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }
}
