package unnamed;

import java.util.Map;

/**
 * Posted to the main handler by the download, save and render tasks; hands their result map to the
 * callback there. The kind only tells which task posted it (0 media download, 1 document
 * download, 2 cached media save); every kind delivers the same way.
 */
public class MainThreadResult implements Runnable {
    public final ResultSink callback;
    public final Map result;
    public final int kind;

    public MainThreadResult(ResultSink callback, Map result, int kind) {
        this.callback = callback;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.callback.invoke(this.result);
    }
}
