package unnamed;

/** The entries of an enum class as an immutable list, in declaration order. */
public final class EnumEntryList extends ReadOnlyList {
    public EnumEntryList(Enum[] entries) { super(entries.length, entries); }
}
