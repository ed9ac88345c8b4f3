package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Saved state of one owner: the state handles attached to it by key, and whether they are to be
 * re-attached when the owner is next recreated.
 */
public class StateRegistry {
    public final Map<String, RestoredStateHandle> handles = new LinkedHashMap<>();
    public boolean recreationScheduled;

    public void scheduleRecreation() {
        recreationScheduled = true;
    }
}
