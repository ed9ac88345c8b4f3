package unnamed

/** A collector that fails with [error] instead of taking any element. */
class ThrowingSink(@JvmField val error: Throwable) : FlowCollector {
    override suspend fun emit(value: Any?) {
        throw error
    }
}
