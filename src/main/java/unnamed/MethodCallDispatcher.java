/*
 * Method-channel handler that forwards each call, together with the stored AudioplayersPlugin and
 * the result, to the static AudioplayersPlugin.a when kind is 0 and to AudioplayersPlugin.b for
 * any other kind.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import xyz.luan.audioplayers.AudioplayersPlugin;

public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final AudioplayersPlugin plugin;

    /**
     * kind is fixed at construction, so each registered handler always reaches the same target.
     */
    public MethodCallDispatcher(AudioplayersPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        int i = this.kind;
        AudioplayersPlugin audioplayersPlugin = this.plugin;
        switch (i) {
            case 0:
                AudioplayersPlugin.a(audioplayersPlugin, methodCall, result);
                break;
            default:
                AudioplayersPlugin.b(audioplayersPlugin, methodCall, result);
                break;
        }
    }
}
