/*
 * Wraps the video events EventChannel and attaches or clears its stream handler. The channel name
 * is the fixed base name plus an optional dot-prefixed suffix.
 */
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import unnamed.DefaultsMarker;

public final class VideoEventsEventChannel {

	private final EventChannel channel;

	public VideoEventsEventChannel(BinaryMessenger binaryMessenger, String messageChannelSuffix, int mask, DefaultsMarker defaultsMarker) {
		// Bit 2 of mask marks the suffix as defaulted, which selects the channel without a suffix.
		this(binaryMessenger, (mask & 2) != 0 ? "" : messageChannelSuffix);
	}

	public VideoEventsEventChannel(BinaryMessenger binaryMessenger, String messageChannelSuffix) {
		// A suffix of "abc" gives a name ending in ".abc"; an empty suffix adds nothing, not even
		// the dot.
		if (messageChannelSuffix.length() > 0) {
			messageChannelSuffix = ".".concat(messageChannelSuffix);
		} else {
			messageChannelSuffix = "";
		}
		this.channel = new EventChannel(binaryMessenger, "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents" + messageChannelSuffix, MessagesKt.getMessagesPigeonMethodCodec());
	}

	public final void setStreamHandler(VideoEventsStreamHandler handler) {
		EventChannel eventChannel = this.channel;
		MessagesPigeonStreamHandler messagesPigeonStreamHandler = null;
		// A null handler is passed through as null, which removes the current handler from the
		// channel.
		if (handler != null) {
			messagesPigeonStreamHandler = new MessagesPigeonStreamHandler<>(handler);
		}
		eventChannel.setStreamHandler(messagesPigeonStreamHandler);
	}
}
