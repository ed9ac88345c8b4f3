package unnamed;

/** A block run for its result (or only for its effect, returning Unit). */
public interface Supplier {
    Object invoke();
}
