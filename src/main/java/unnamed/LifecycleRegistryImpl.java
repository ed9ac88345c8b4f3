package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A lifecycle whose state is moved by its owner; each move is told to the observers. */
public class LifecycleRegistryImpl extends LifecycleHandle {
    private final List<RecreationObserver> observers = new ArrayList<>();
    private LifecycleState currentState = LifecycleState.INITIALIZED;

    public LifecycleState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(LifecycleState state) {
        currentState = state;
        // A copy, so an observer may remove itself while it is told.
        for (RecreationObserver observer : new ArrayList<>(observers)) {
            observer.onStateChanged(this, state);
        }
    }

    @Override
    public void addObserver(RecreationObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(RecreationObserver observer) {
        observers.remove(observer);
    }
}
