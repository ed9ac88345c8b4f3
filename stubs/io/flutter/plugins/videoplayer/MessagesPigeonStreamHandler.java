// Stand-in for the video_player plugin's Pigeon io.flutter.plugins.videoplayer.MessagesPigeonStreamHandler
// (the plugin is not served on Maven Central): adapts a VideoEventsStreamHandler to an EventChannel.
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.EventChannel;

public final class MessagesPigeonStreamHandler<T> implements EventChannel.StreamHandler {
    private final VideoEventsStreamHandler wrapper;

    public MessagesPigeonStreamHandler(VideoEventsStreamHandler wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        wrapper.onListen(arguments, events);
    }
}
