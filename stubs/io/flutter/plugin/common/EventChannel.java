// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (Flutter engine not served): a stream of
// events to the Dart side. Dart's "listen" / "cancel" method calls on the channel reach the StreamHandler;
// each event goes back to Dart as a success or error envelope on the same channel.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class EventChannel {

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, codec.encodeSuccessEnvelope(event));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, (ByteBuffer) null);
                    }
                });
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else if (call.method.equals("cancel")) {
                handler.onCancel(call.arguments);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
                reply.reply(null);
            }
        });
    }
}
