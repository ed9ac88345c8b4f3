package unnamed;

import kotlin.jvm.functions.Function2;

/** A function of two arguments, usable wherever Kotlin takes one (such as a context fold). */
public interface BinaryFunction extends Function2<Object, Object, Object> {
}
