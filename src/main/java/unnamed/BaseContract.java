package unnamed;

/** The base type of keyed contracts. */
public interface BaseContract {
}
