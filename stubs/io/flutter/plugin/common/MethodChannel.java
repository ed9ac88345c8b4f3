// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (Flutter engine not served): method calls
// over a BinaryMessenger channel, encoded with StandardMethodCodec.
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

/**
 * Decodes each message on its channel into a MethodCall and encodes the handler's answer as the
 * reply; a thrown RuntimeException's stack trace goes in the error details here, unlike Flutter,
 * which logs it and sends null details with the trace separately.
 */
public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.codec = StandardMethodCodec.INSTANCE;
    }

    /** Sends a call to the Dart side without waiting for its answer. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply((ByteBuffer) null);
                    }
                });
            } catch (RuntimeException e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), trace.toString()));
            }
        });
    }
}
