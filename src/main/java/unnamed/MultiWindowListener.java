package unnamed;

/** What MultiWindowModeHost takes to be told of multi-window mode changes. */
public interface MultiWindowListener {
}
