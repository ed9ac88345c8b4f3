package unnamed;

/** Collects elements one by one for an immutable collection. */
public abstract class CollectionBuilder {
    public abstract CollectionBuilder append(Object item);
}
