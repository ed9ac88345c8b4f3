package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import unnamed.DefaultsMarker;

public final class VideoEventsEventChannel {

	private final EventChannel channel;

	public VideoEventsEventChannel(BinaryMessenger binaryMessenger, String str, int i, DefaultsMarker defaultsMarker) {
		// Mask bit 2 means no suffix was passed, so the suffix defaults to empty.
		this(binaryMessenger, (i & 2) != 0 ? "" : str);
	}

	public VideoEventsEventChannel(BinaryMessenger binaryMessenger, String messageChannelSuffix) {
		BinaryMessenger binaryMessenger2;
		// A non-empty suffix is joined with a dot, so "abc" gives "...videoEvents.abc"; an empty
		// one keeps the base channel name.
		if (messageChannelSuffix.length() > 0) {
			binaryMessenger2 = binaryMessenger;
			messageChannelSuffix = ".".concat(messageChannelSuffix);
		} else {
			binaryMessenger2 = binaryMessenger;
			messageChannelSuffix = "";
		}
		this.channel = new EventChannel(binaryMessenger2, "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents" + messageChannelSuffix, MessagesKt.getMessagesPigeonMethodCodec());
	}

	public final void setStreamHandler(VideoEventsStreamHandler handler) {
		EventChannel eventChannel = this.channel;
		// A null handler is passed through as null, which clears the channel's handler.
		MessagesPigeonStreamHandler messagesPigeonStreamHandler = null;
		if (handler != null) {
			messagesPigeonStreamHandler = new MessagesPigeonStreamHandler<>(handler);
		}
		eventChannel.setStreamHandler(messagesPigeonStreamHandler);
	}
}
