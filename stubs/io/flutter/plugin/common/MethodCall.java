// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (Flutter engine not served): a method name and
// its arguments as the codec decoded them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a map; null when absent or not a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        if (arguments == null) {
            return null;
        }
        throw new ClassCastException("Arguments are not a map: " + arguments.getClass().getName());
    }
}
