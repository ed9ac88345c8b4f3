// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (Flutter engine not served). It is
// the engine's BinaryMessenger: the Android side registers channel handlers and sends to Dart through it;
// the Dart side (the start, tests) registers one DartReceiver for what Android sends and delivers its own
// messages with handleMessageFromDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {

    /** The Dart side's end: receives every message Android sends, with its channel. */
    public interface DartReceiver {
        void onMessage(String channel, ByteBuffer message);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver dartReceiver;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartReceiver(DartReceiver receiver) {
        this.dartReceiver = receiver;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        DartReceiver receiver = dartReceiver;
        // With nothing listening on the Dart side the message is dropped.
        if (receiver != null) {
            receiver.onMessage(channel, message);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from Dart: goes to the channel's handler; with none, the reply is empty (not implemented). */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(message, reply);
    }
}
