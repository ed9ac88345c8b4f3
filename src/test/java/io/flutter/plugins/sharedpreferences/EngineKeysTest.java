/*
 * Checks how both key objects turn a Flutter engine into a long key. An engine with id 42 keys as
 * 42. Each engine with id 0 gets a negative key. The engine and a plugin binding that wraps it
 * give the same key.
 */
package io.flutter.plugins.sharedpreferences;

import static org.junit.Assert.assertEquals;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineKeysTest {

    @Test
    public void keyIsEngineIdElseOneNegativeKeyPerMessenger() {
        FlutterEngine withId = new FlutterEngine(null, 42);
        FlutterEngine first = new FlutterEngine(null, 0);
        FlutterEngine second = new FlutterEngine(null, 0);

        MessagesPigeonEngineKeys keys = MessagesPigeonEngineKeys.INSTANCE;
        assertEquals(42, keys.keyOf(withId));
        assertEquals(42, keys.keyOf(new FlutterPluginBinding(withId)));
        long a = keys.keyOf(first);
        assertEquals(true, a < 0);
        assertEquals(a, keys.keyOf(new FlutterPluginBinding(first)));
        // The second id-0 engine, asked for the first time here, gets the next key down, a - 1.
        assertEquals(a - 1, keys.keyOf(second));

        MessagesAsyncPigeonEngineKeys asyncKeys = MessagesAsyncPigeonEngineKeys.INSTANCE;
        assertEquals(42, asyncKeys.keyOf(new FlutterPluginBinding(withId)));
        long b = asyncKeys.keyOf(new FlutterPluginBinding(first));
        assertEquals(true, b < 0);
        assertEquals(b, asyncKeys.keyOf(first));
        assertEquals(b - 1, asyncKeys.keyOf(second));
    }
}
