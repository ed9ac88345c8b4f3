package unnamed;

/** What a Callback is handed. */
public interface Payload {
}
