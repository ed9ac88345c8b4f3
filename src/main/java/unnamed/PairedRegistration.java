package unnamed;

/**
 * Holds a listener together with the registry it is registered with on construction.
 */
public final class PairedRegistration {

    public final Registry owner;

    public Listener listener;

    public PairedRegistration(Registry registry, Listener listener) {
        this.owner = registry;
        this.listener = listener;
        // Registration happens in the constructor, so creating an instance changes the registry.
        registry.register(listener);
    }
}
