// Stand-in for the video_player plugin's Pigeon io.flutter.plugins.videoplayer.VideoEventsStreamHandler
// (the plugin is not served on Maven Central): what a player does when Dart starts listening to its video
// events.
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.EventChannel;

public interface VideoEventsStreamHandler {
    void onListen(Object arguments, EventChannel.EventSink sink);
}
