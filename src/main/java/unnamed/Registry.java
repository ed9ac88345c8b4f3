package unnamed;

/** Something listeners are registered with (PairedRegistration registers on construction). */
public interface Registry {
    void register(Listener listener);
}
