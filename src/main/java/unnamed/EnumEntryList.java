package unnamed;

import java.util.AbstractList;
import java.util.RandomAccess;

/** The entries of an enum class as an immutable list, in declaration order. */
public final class EnumEntryList extends AbstractList implements RandomAccess {
    private final Enum[] entries;

    public EnumEntryList(Enum[] entries) {
        this.entries = entries;
    }

    @Override
    public Object get(int index) {
        return entries[index];
    }

    @Override
    public int size() {
        return entries.length;
    }
}
