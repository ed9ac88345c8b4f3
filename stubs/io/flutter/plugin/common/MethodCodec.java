// Stand-in for Flutter's io.flutter.plugin.common.MethodCodec (Flutter engine not served): turns method
// calls and their result envelopes into bytes and back.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer call);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /** The result of a success envelope; an error envelope throws FlutterException. */
    Object decodeEnvelope(ByteBuffer envelope);
}
