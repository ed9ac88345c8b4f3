// Stand-in for the video_player plugin's Pigeon API io.flutter.plugins.videoplayer.VideoPlayerInstanceApi (Companion.j() is an R8-named
// synthetic; the plugin is not served on Maven Central): Companion.j() gives the message codec the API's
// channels use.
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.StandardMessageCodec;

public interface VideoPlayerInstanceApi {

    final class Companion {
        private Companion() {}

        public static StandardMessageCodec j() {
            return StandardMessageCodec.INSTANCE;
        }
    }
}
