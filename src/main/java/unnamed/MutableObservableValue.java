/*
 * Lets main-thread callers replace the held value; each set bumps the version before dispatch.
 */
package unnamed;

public class MutableObservableValue extends ObservableValue {
	public final void setValue(Object value) {
		ObservableValue.assertMainThread("setValue");
		this.version++;
		this.data = value;
		dispatchValue(null);
	}
}
