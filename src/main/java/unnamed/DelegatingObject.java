package unnamed;

/** An object that hands its calls on to the object delegate() returns. */
public abstract class DelegatingObject {
    public abstract Object delegate();
}
