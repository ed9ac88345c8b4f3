package unnamed;

import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/** Runs the initializer once, on first getValue, under a lock (Kotlin's lazy {}). */
public final class SynchronizedLazy implements Lazy {
    private final kotlin.Lazy lazy;

    public SynchronizedLazy(Function0 initializer) {
        this.lazy = LazyKt.lazy(initializer);
    }

    @Override
    public Object getValue() {
        return this.lazy.getValue();
    }

    @Override
    public boolean isInitialized() {
        return this.lazy.isInitialized();
    }
}
