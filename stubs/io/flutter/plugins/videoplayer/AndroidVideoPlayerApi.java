// Stand-in for the video_player plugin's Pigeon API io.flutter.plugins.videoplayer.AndroidVideoPlayerApi (Companion.g() is an R8-named
// synthetic; the plugin is not served on Maven Central): Companion.g() gives the message codec the API's
// channels use.
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.StandardMessageCodec;

public interface AndroidVideoPlayerApi {

    final class Companion {
        private Companion() {}

        public static StandardMessageCodec g() {
            return StandardMessageCodec.INSTANCE;
        }
    }
}
