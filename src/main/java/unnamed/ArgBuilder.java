/*
 * Collects items in the inherited element array, then wraps its size and array as a read-only
 * list.
 */
package unnamed;

public final class ArgBuilder extends ArrayBuilderBase {
    public ArgBuilder(int size) {
        super(size);
    }

    @Override
    public final CollectionBuilder append(Object item) {
        super.addElement(item);

        return this;
    }


    public final ReadOnlyList build() {
        // Flags the builder as built before exposing its elements.
        built = true;

        return ReadOnlyList.ofArray(size, elements);
    }
}
