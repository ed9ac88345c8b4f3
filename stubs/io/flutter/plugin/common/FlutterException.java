// Stand-in for Flutter's io.flutter.plugin.common.FlutterException (Flutter engine not served): an error
// envelope (code, message, details) decoded from a channel reply.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
