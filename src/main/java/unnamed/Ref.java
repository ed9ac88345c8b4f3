package unnamed;

/** A holder whose value a lambda or callback sets and the code around it reads. */
public final class Ref {
    public Object value;
}
