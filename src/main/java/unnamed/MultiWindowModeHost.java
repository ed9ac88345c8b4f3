package unnamed;

/**
 * Host that accepts listeners for multi-window mode changes.
 */
public interface MultiWindowModeHost {

    /**
     * Adds a listener for multi-window mode changes.
     *
     * @param listener Listener to be notified of multi-window mode changes.
     */
    void addOnMultiWindowModeChangedListener(MultiWindowListener listener);

    /**
     * Removes a listener that was added before.
     *
     * @param listener Listener to be removed.
     */
    void removeOnMultiWindowModeChangedListener(MultiWindowListener listener);
}
