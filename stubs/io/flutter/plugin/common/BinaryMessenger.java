// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is not served on
// Maven Central): the byte channel between the Android side and the Dart side.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Receives the Dart side's messages on one channel. */
    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Carries the answer to one message; a null message means "no answer" (not implemented). */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    /** Sends a message to the Dart side without waiting for an answer. */
    void send(String channel, ByteBuffer message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
