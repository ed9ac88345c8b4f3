// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (Flutter engine not served): a stream of
// events to the Dart side. Dart's "listen" method call on the channel reaches the StreamHandler; each
// event goes back to Dart as a success envelope on the same channel.
package io.flutter.plugin.common;

public final class EventChannel {

    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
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
                handler.onListen(call.arguments, event -> messenger.send(name, codec.encodeSuccessEnvelope(event)));
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
                reply.reply(null);
            }
        });
    }
}
