// Stand-in for the audioplayers plugin's xyz.luan.audioplayers.AudioplayersPlugin (a() and b() are R8-named
// synthetics, the plugin is not served on Maven Central): a handles the global channel's calls, b a player
// channel's. The stand-in has no audio output: it keeps each call it got, in order, and answers that the
// method is not implemented.
package xyz.luan.audioplayers;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public final class AudioplayersPlugin {
    /** "global &lt;method&gt;" or "player &lt;method&gt;" per call received. */
    public final List<String> calls = new ArrayList<>();

    public static void a(AudioplayersPlugin plugin, MethodCall call, MethodChannel.Result result) {
        plugin.calls.add("global " + call.method);
        result.notImplemented();
    }

    public static void b(AudioplayersPlugin plugin, MethodCall call, MethodChannel.Result result) {
        plugin.calls.add("player " + call.method);
        result.notImplemented();
    }
}
