package unnamed;

public class MutableObservableValue extends ObservableValue {
	/**
	 * Main thread only; the version is bumped before dispatch so observers can tell this value is
	 * new.
	 */
	public final void setValue(Object obj) {
		ObservableValue.assertMainThread("setValue");
		this.version++;
		this.data = obj;
		dispatchValue(null);
	}
}
