package unnamed;

/** Keys of the context elements the coroutine helpers look up. */
public final class CoroutineKeys {
    /** The key of a CoroutineJob. */
    public static final ContextKey JOB = new ContextKey();

    private CoroutineKeys() {
    }
}
