package unnamed;

/** Receives the result map of an intent's processing. */
public interface IntentResultCallback extends ResultSink {
}
