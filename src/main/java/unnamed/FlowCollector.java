package unnamed;

/** A collector of flow elements (kotlinx-coroutines' FlowCollector of any element). */
public interface FlowCollector extends kotlinx.coroutines.flow.FlowCollector<Object> {
}
