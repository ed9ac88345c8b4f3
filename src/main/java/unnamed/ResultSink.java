package unnamed;

/**
 * The result callback as the render task names it.
 */
public interface ResultSink extends ResultCallback2 {
}
