package unnamed;

/** What a ResultCallback receives. */
public interface Response {
}
