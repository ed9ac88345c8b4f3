package unnamed;

/**
 * Lifecycle observer chosen by kind. Kind 1 waits for the lifecycle to reach STARTED, then stops
 * observing and schedules the registry's recreation.
 */
public final class RecreationObserver {
    public final int kind;
    public final LifecycleHandle lifecycle;
    public final StateRegistry registry;

    public RecreationObserver(int kind, LifecycleHandle lifecycle, StateRegistry registry) {
        this.kind = kind;
        this.lifecycle = lifecycle;
        this.registry = registry;
    }

    public void onStateChanged(LifecycleHandle source, LifecycleState state) {
        switch (kind) {
            case 1:
                if (state.compareTo(LifecycleState.STARTED) >= 0) {
                    lifecycle.removeObserver(this);
                    registry.scheduleRecreation();
                }
                return;
            default:
                return;
        }
    }
}
