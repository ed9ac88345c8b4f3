package unnamed;

/** A unique marker object, told apart by identity; its name is only for toString. */
public final class NamedSymbol {
    public final String symbol;
    public final int kind;

    public NamedSymbol(String symbol, int kind) {
        this.symbol = symbol;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "<" + symbol + ">";
    }
}
