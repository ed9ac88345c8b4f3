package unnamed;

import kotlin.coroutines.AbstractCoroutineContextElement;

/** A coroutine context element stored under a ContextKey. */
public abstract class ContextElement extends AbstractCoroutineContextElement {
    public ContextElement(ContextKey key) {
        super(key);
    }

    @Override
    public ContextKey getKey() {
        return (ContextKey) super.getKey();
    }
}
