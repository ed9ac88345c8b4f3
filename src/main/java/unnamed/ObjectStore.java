package unnamed;

/** Objects kept in the first size slots of items. */
public final class ObjectStore {
    public Object[] items = new Object[0];
    public int size;
}
