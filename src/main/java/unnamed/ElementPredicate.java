package unnamed;

/** The Condition removeIfRange tests list elements with. */
public interface ElementPredicate extends Condition {
}
