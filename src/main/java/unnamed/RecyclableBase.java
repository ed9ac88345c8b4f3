package unnamed;

/** An object whose owner clears it when it is no longer used. */
public abstract class RecyclableBase {
    /** Releases what it holds; nothing by default. */
    public void clear() {
    }
}
