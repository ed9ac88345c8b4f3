// Stand-in for the video_player plugin's io.flutter.plugins.videoplayer.VideoPlayerPlugin (a() is an
// R8-named synthetic; the plugin is not served on Maven Central): a gives the lookup key of an asset
// video, as the injector's loader names it.
package io.flutter.plugins.videoplayer;

import io.flutter.FlutterInjector;

public final class VideoPlayerPlugin {

    public static String a(FlutterInjector injector, String asset, String packageName) {
        return injector.getLookupKeyForAsset(asset, packageName);
    }
}
