package unnamed;

/** A RecyclableBase that carries one flag given at creation. */
public final class FlaggedRecyclable extends RecyclableBase {
    public final boolean flag;

    public FlaggedRecyclable(boolean flag) {
        this.flag = flag;
    }
}
