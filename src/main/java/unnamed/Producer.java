package unnamed;

import kotlin.jvm.functions.Function0;

/** Produces a value when invoked; usable wherever Kotlin takes a () -> Any?. */
public interface Producer extends Function0<Object> {
}
