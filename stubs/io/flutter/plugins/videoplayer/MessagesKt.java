// Stand-in for the video_player plugin's generated Pigeon file facade io.flutter.plugins.videoplayer.MessagesKt
// (the plugin is not served on Maven Central): the method codec of its event channels.
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

public final class MessagesKt {
    private MessagesKt() {}

    public static MethodCodec getMessagesPigeonMethodCodec() {
        return StandardMethodCodec.INSTANCE;
    }
}
