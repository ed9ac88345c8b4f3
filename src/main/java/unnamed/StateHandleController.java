package unnamed;

/** Holds a view model's state handle and attaches it, once, to the owner's saved state. */
public final class StateHandleController {
    public final String key;
    public final RestoredStateHandle handle;
    public boolean isAttached;

    public StateHandleController(String key, RestoredStateHandle handle) {
        this.key = key;
        this.handle = handle;
    }

    public void attachToLifecycle(StateRegistry registry, LifecycleHandle lifecycle) {
        if (isAttached) {
            throw new IllegalStateException("Already attached to lifecycleOwner");
        }
        isAttached = true;
        registry.handles.put(key, handle);
    }
}
