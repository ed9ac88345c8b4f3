package unnamed;

/** Told when the host enters or leaves multi-window mode. */
public interface MultiWindowListener {
    void onMultiWindowModeChanged(boolean isInMultiWindowMode);
}
