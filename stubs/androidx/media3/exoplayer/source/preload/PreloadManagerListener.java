// Stand-in for AndroidX Media3's androidx.media3.exoplayer.source.preload.PreloadManagerListener (served
// media3 lacks the R8-named BasePreloadManager members that call it): told when a media item's preload
// completes or fails.
package androidx.media3.exoplayer.source.preload;

public interface PreloadManagerListener {
    void onCompleted(Object mediaItem);

    void onError(Object mediaItem);
}
