/*
 * Checks small pieces used by Flutter plugins under Robolectric: a video events channel named with
 * an optional suffix, video player options, audio device mapping and main-thread posting. It also
 * checks dispatch objects whose integer kind picks which member they call. Channel messages go
 * through a DartExecutor from a FlutterEngine built with null, and its Dart receiver records
 * everything sent back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.datasource.PlaceholderDataSource;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.media3.exoplayer.source.preload.PreloadManagerListener;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.selrinor.record.record.audio_manager.AudioSessionManager;
import com.selrinor.record.record.util.DeviceMapping;
import com.selrinor.record.record.util.MainThread;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.text.ProcessTextPlugin;
import io.flutter.plugins.videoplayer.VideoEventsEventChannel;
import io.flutter.plugins.videoplayer.VideoEventsStreamHandler;
import io.flutter.plugins.videoplayer.VideoPlayerOptions;
import xyz.luan.audioplayers.AudioplayersPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginPiecesTest {
    /**
     * The base event channel name; a suffix is appended after a dot.
     */
    private static final String EVENTS = "dev.flutter.pigeon.video_player_android.VideoEventChannel.videoEvents";

    @Test
    public void videoEventsChannelIsNamedWithItsSuffix() {
        DartExecutor dart = new FlutterEngine(null).getDartExecutor();
        List<String> received = new ArrayList<>();
        // Records each message sent to Dart as its channel plus the decoded envelope, which is how
        // the handler's sink.success output is seen.
        dart.setDartReceiver((channel, message) ->
                received.add(channel + " " + StandardMethodCodec.INSTANCE.decodeEnvelope(message)));
        VideoEventsStreamHandler handler = (arguments, sink) -> sink.success("listening " + arguments);
        // Suffix "7" registers on EVENTS.7. The second channel, though given the text "ignored",
        // answers on the bare EVENTS name.
        new VideoEventsEventChannel(dart, "7").setStreamHandler(handler);
        new VideoEventsEventChannel(dart, "ignored", 2, null).setStreamHandler(handler);
        List<Object> noHandler = new ArrayList<>();
        dart.handleMessageFromDart(EVENTS + ".7", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", 1)), r -> { });
        dart.handleMessageFromDart(EVENTS, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", 2)), r -> { });
        // Clearing the handler on EVENTS.7 means a later listen gets one null reply and sends
        // nothing through the receiver.
        new VideoEventsEventChannel(dart, "7").setStreamHandler(null);
        dart.handleMessageFromDart(EVENTS + ".7", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", 3)), noHandler::add);

        assertEquals(List.of(EVENTS + ".7 listening 1", EVENTS + " listening 2"), received);
        assertEquals(1, noHandler.size());
        assertNull(noHandler.get(0));
    }

    @Test
    public void videoPlayerOptionsDefaultMaskedFields() {
        VideoPlayerOptions defaults = new VideoPlayerOptions();
        // The four-argument constructor keeps backBufferDurationMs but leaves mixWithOthers false
        // even though true was passed.
        VideoPlayerOptions masked = new VideoPlayerOptions(true, 5L, 1, null);
        assertFalse(defaults.mixWithOthers);
        assertNull(defaults.backBufferDurationMs);
        assertFalse(masked.mixWithOthers);
        assertEquals(Long.valueOf(5), masked.backBufferDurationMs);
    }

    @Test
    public void deviceMappingRoundTripsAndFallsBackToNumericId() {
        AudioDeviceInfo sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "AA", 5, 8000, 16000);
        AudioDeviceInfo mic = device(AudioDeviceInfo.TYPE_BUILTIN_MIC, "", 9);
        // A device with an address gets the id type:address; TYPE_BLUETOOTH_SCO is 7, giving
        // "7:AA". The label and sample rates come from the port.
        Map<String, Object> map = DeviceMapping.INSTANCE.toMap(sco);

        assertEquals("7:AA", map.get("id"));
        assertEquals("bluetoothSco", map.get("type"));
        assertEquals("Headset", map.get("label").toString());
        assertEquals(List.of(8000, 16000), map.get("sampleRates"));
        // A device without an address falls back to its numeric id, 9.
        assertEquals("9", DeviceMapping.INSTANCE.deviceId(mic));
        // fromMap matches either form of id, 5 being the numeric id of sco, and returns null when
        // the map has no id.
        assertSame(sco, DeviceMapping.INSTANCE.fromMap(List.of(mic, sco), Map.of("id", "7:AA")));
        assertSame(sco, DeviceMapping.INSTANCE.fromMap(List.of(mic, sco), Map.of("id", "5")));
        assertNull(DeviceMapping.INSTANCE.fromMap(List.of(mic, sco), Map.of("label", "Headset")));
    }

    /**
     * Sets the address, name, sample rates and numeric id on the built device's port through
     * reflection; every device made here is named Headset.
     */
    private static AudioDeviceInfo device(int type, String address, int id, int... rates) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mAddress", address);
        ReflectionHelpers.setField(port, "mName", "Headset");
        ReflectionHelpers.setField(port, "mSamplingRates", rates);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    @Test
    public void mainThreadPostRunsTheBlockOnTheMainLooper() throws Exception {
        List<Thread> ranOn = new ArrayList<>();
        // A block posted from a worker thread does not run until the main looper is idled, and it
        // then runs on the main thread.
        Thread poster = new Thread(() -> MainThread.INSTANCE.post(() -> ranOn.add(Thread.currentThread())));
        poster.start();
        poster.join();
        assertTrue(ranOn.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread()), ranOn);
    }

    @Test
    public void switchSupplierKindZeroDrawsAboveSixteenBits() {
        // Kind 0 returns an Integer of at least 65536.
        assertTrue((Integer) new SwitchSupplier(0).invoke() >= 65536);
    }

    @Test
    public void dispatchersReachTheMemberTheirKindNames() {
        AudioplayersPlugin player = new AudioplayersPlugin();
        MethodChannel.Result ignored = new MethodChannel.Result() {
            public void success(Object result) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        };
        // Kind 0 sends the call to the plugin's global handler and kind 1 to its player handler,
        // as player.calls records.
        new MethodCallDispatcher(player, 0).onMethodCall(new MethodCall("init", null), ignored);
        new MethodCallDispatcher(player, 1).onMethodCall(new MethodCall("play", null), ignored);
        assertEquals(List.of("global init", "player play"), player.calls);

        List<String> preload = new ArrayList<>();
        PreloadManagerListener listener = new PreloadManagerListener() {
            public void onCompleted(Object item) { preload.add("completed " + item); }
            public void onError(Object item) { preload.add("error " + item); }
        };
        // Kind 0 reports completion and kind 1 an error for the holder's item.
        new PreloadEventInvoker(new BasePreloadManager.MediaSourceHolder("a"), 0).invoke(listener);
        new PreloadEventInvoker(new BasePreloadManager.MediaSourceHolder("b"), 1).invoke(listener);
        assertEquals(List.of("completed a", "error b"), preload);

        List<String> encoded = new ArrayList<>();
        ObjectEncoderContext context = (name, value) -> { encoded.add(name); return null; };
        // Kind 0 encodes under the name json and kind 1 under proto.
        new DualEncoder(0).encode("x", context);
        new DualEncoder(1).encode("x", context);
        assertEquals(List.of("json", "proto"), encoded);

        // The factory hands back the object that PlaceholderDataSource.b() returns.
        assertSame(PlaceholderDataSource.b(), new PlaceholderDataSourceFactory().createDataSource());

        AudioSessionManager session = new AudioSessionManager();
        ValueHolder holder = new ValueHolder();
        // The holder and the number 3 reach the session as one entry in focusChanges.
        new DeferredCall(session, holder, 3).invoke();
        assertSame(holder, session.focusChanges.get(0)[0]);
        assertEquals(3, session.focusChanges.get(0)[1]);

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ResolveInfo action = new ResolveInfo();
        action.activityInfo = new ActivityInfo();
        action.activityInfo.packageName = "com.example.translate";
        action.activityInfo.name = "com.example.translate.Translate";
        // Running the task with this resolved action starts an activity whose EXTRA_PROCESS_TEXT
        // carries "hello".
        new MediaSaveTask(new ProcessTextPlugin(activity), ignored, action, "hello", true).run();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("hello", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        List<Map> results = new ArrayList<>();
        // The callback's map lists the intent's data URI under uris.
        new DocumentDownloadTask(new Intent().setData(Uri.parse("content://picked/1")), new ValueHolder(), new ArrayList(),
                map -> { results.add(map); return kotlin.Unit.INSTANCE; }, new ValueHolder()).run();
        assertEquals(List.of("content://picked/1"), results.get(0).get("uris"));

        assertEquals("flutter_assets/packages/clips/intro.mp4",
                new ValueFunction(3, new FlutterInjector()).invoke("intro.mp4", "clips"));
    }
}
