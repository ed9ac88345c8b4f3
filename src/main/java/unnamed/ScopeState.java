package unnamed;

import kotlinx.coroutines.CoroutineScope;

/** The scope a suspend body runs in, kept by its continuation across suspensions. */
public interface ScopeState extends CoroutineScope {
}
