// Stand-in for AndroidX Media3's androidx.media3.exoplayer.source.preload.BasePreloadManager (f() and d()
// are R8-named synthetics the served library does not have): f tells a listener a holder's preload
// completed, d that it failed.
package androidx.media3.exoplayer.source.preload;

public final class BasePreloadManager {

    /** A media item being preloaded. */
    public static final class MediaSourceHolder {
        public final Object mediaItem;

        public MediaSourceHolder(Object mediaItem) {
            this.mediaItem = mediaItem;
        }
    }

    public static void f(MediaSourceHolder holder, PreloadManagerListener listener) {
        listener.onCompleted(holder.mediaItem);
    }

    public static void d(MediaSourceHolder holder, PreloadManagerListener listener) {
        listener.onError(holder.mediaItem);
    }
}
