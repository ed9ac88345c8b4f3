package unnamed;

/** The key of an ExceptionHandler in a coroutine context. */
public final class HandlerKey {
    public static final ContextKey KEY = new ContextKey();

    private HandlerKey() {
    }
}
