package unnamed;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives the result map of a download, save or render task on the main thread.
 */
public interface ResultSink extends Function1<Map, Unit> {
}
