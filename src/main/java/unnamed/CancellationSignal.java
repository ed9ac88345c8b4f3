/*
 * Cancellation exception thrown to stop a flow early, carrying the collector that asked for the
 * stop.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class CancellationSignal extends CancellationException {

	public final transient Object cause;

	public CancellationSignal(FlowCollector flowCollector) {
		super("Flow was aborted, no more elements needed");
		this.cause = flowCollector;
	}

	@Override
	public final Throwable fillInStackTrace() {
		// Skips stack capture, which makes the throw cheap.
		setStackTrace(new StackTraceElement[0]);
		return this;
	}
}
