package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Key-value state of a view model, restored from a saved bundle or its defaults. */
public final class RestoredStateHandle {
    public final Map<String, Object> values;

    public RestoredStateHandle() {
        this(new LinkedHashMap<>());
    }

    public RestoredStateHandle(Map<String, Object> values) {
        this.values = values;
    }
}
