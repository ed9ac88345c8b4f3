/*
 * ListenerSet event bound to one MediaSourceHolder. For each listener it is invoked with, it
 * passes the holder and the listener to BasePreloadManager.f when kind is 0, or to
 * BasePreloadManager.d otherwise.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.media3.exoplayer.source.preload.PreloadManagerListener;

public final class PreloadEventInvoker implements ListenerSet.Event {
    public final int kind;
    public final BasePreloadManager.MediaSourceHolder holder;

    public PreloadEventInvoker(BasePreloadManager.MediaSourceHolder mediaSourceHolder, int kind) {
        this.kind = kind;
        this.holder = mediaSourceHolder;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Every listener in the set must be a PreloadManagerListener, or the cast throws
        // ClassCastException.
        PreloadManagerListener preloadManagerListener = (PreloadManagerListener) listener;
        switch (this.kind) {
            case 0:
                BasePreloadManager.f(this.holder, preloadManagerListener);
                break;
            default:
                BasePreloadManager.d(this.holder, preloadManagerListener);
                break;
        }
    }
}
