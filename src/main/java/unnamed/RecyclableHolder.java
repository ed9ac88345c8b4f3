/*
 * Recyclable object that owns an ObjectStore. clear resets the store's size to zero when it holds
 * nothing; when any items are present, it reads the first item and calls ErrorUtils.fail.
 */
package unnamed;

public class RecyclableHolder extends RecyclableBase {
    public static final Factory EMPTY = new Factory(1);
    public final ObjectStore buffer = new ObjectStore();

    @Override
    public final void clear() {
        ObjectStore objectStore = this.buffer;
        int size = objectStore.size;
        Object[] items = objectStore.items;
        if (size <= 0) {
            for (int i = 0; i < size; i++) {
                items[i] = null;
            }
            objectStore.size = 0;
        } else {
            items[0].getClass();
            ErrorUtils.fail();
        }
    }
}
