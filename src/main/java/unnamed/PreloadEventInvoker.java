package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.media3.exoplayer.source.preload.PreloadManagerListener;

/**
 * Forwards one preload event to each listener. Kind 0 calls BasePreloadManager.f, any other kind
 * calls d.
 */
public final class PreloadEventInvoker implements ListenerSet.Event {
    public final int kind;
    public final BasePreloadManager.MediaSourceHolder holder;

    public PreloadEventInvoker(BasePreloadManager.MediaSourceHolder mediaSourceHolder, int i) {
        this.kind = i;
        this.holder = mediaSourceHolder;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int i = this.kind;
        BasePreloadManager.MediaSourceHolder mediaSourceHolder = this.holder;
        PreloadManagerListener preloadManagerListener = (PreloadManagerListener) obj;
        switch (i) {
            case 0:
                BasePreloadManager.f(mediaSourceHolder, preloadManagerListener);
                break;
            default:
                BasePreloadManager.d(mediaSourceHolder, preloadManagerListener);
                break;
        }
    }
}
