package unnamed;

/** A unique marker object, told apart by identity; its name and kind only describe it. */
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
