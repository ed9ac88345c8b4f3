package unnamed;

/** The markers a channel iterator keeps in its receiveResult. */
public final class ChannelSymbols {
    /** No element has been received since the last next(). */
    public static final NamedSymbol NO_RECEIVE_RESULT = new NamedSymbol("NO_RECEIVE_RESULT", 3);
    /** The channel was closed. */
    public static final NamedSymbol CHANNEL_CLOSED = new NamedSymbol("CHANNEL_CLOSED", 3);

    private ChannelSymbols() {
    }
}
