package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** A future that runs listeners once it completes. */
public interface Listener extends Future {
    /** Runs listener on executor when the future completes, or at once if it already has. */
    void addListener(Runnable listener, Executor executor);
}
