// Stand-in for Flutter's io.flutter.plugin.common.FlutterException (Flutter engine not served): an error
// envelope's code and message, decoded from a channel reply.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;

    public FlutterException(String code, String message) {
        super(message);
        this.code = code;
    }
}
