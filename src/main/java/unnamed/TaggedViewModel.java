package unnamed;

import java.util.HashMap;
import java.util.Map;

/** A view model with its tag bag; readers synchronize on tags. */
public class TaggedViewModel {
    public final Map<String, Object> tags = new HashMap<>();
}
