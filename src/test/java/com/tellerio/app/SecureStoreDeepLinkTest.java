/*
 * Checks two channels through a launched MainActivity: secure_store, which keeps values encrypted
 * in the pm_secure_prefs preferences, and deeplink, which gives Dart the launch link once through
 * getInitialLink and later sends links with onDeepLink. Arguments are built from alternating keys
 * and values, and the raw preferences are read to see what is actually stored. Links are checked
 * against an allow list, so some schemes, hosts and paths are dropped instead of delivered.
 */
package com.tellerio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** com.tellerio.app/secure_store and /deeplink. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreDeepLinkTest {
    static final String SS = "com.tellerio.app/secure_store";
    static final String DL = "com.tellerio.app/deeplink";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The raw file the store writes, read here to see the stored ciphertext.
     */
    final SharedPreferences secure = app.getSharedPreferences("pm_secure_prefs", 0);

    static Object call(MainActivity a, String channel, String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return TestHost.call(a, channel, method, args);
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void setGetRemoveKeepOnlyCiphertext() {
        MainActivity a = TestHost.launch(null);
        assertEquals(true, call(a, SS, "set", "key", "a", "value", "1"));
        assertEquals("1", call(a, SS, "get", "key", "a"));
        // What is stored for "a" is not the plaintext "1".
        assertNotEquals("1", secure.getString("a", null));
        assertEquals(true, call(a, SS, "remove", "key", "a"));
        assertNull(call(a, SS, "get", "key", "a"));

        // A blank or empty key is refused with false, and get with an empty key returns null.
        assertEquals(false, call(a, SS, "set", "key", " ", "value", "1"));
        assertEquals(false, call(a, SS, "remove", "key", ""));
        assertNull(call(a, SS, "get", "key", ""));
        call(a, SS, "set", "key", "b", "value", "2");
        // Setting a null value removes the entry and still replies true.
        assertEquals(true, call(a, SS, "set", "key", "b", "value", null));
        assertFalse(secure.contains("b"));
        assertEquals(true, call(a, SS, "clearUserCaches"));
    }

    @Test
    public void payloadThatFailsToDecryptIsRemoved() {
        MainActivity a = TestHost.launch(null);
        call(a, SS, "set", "key", "a", "value", "1");
        // A 40-byte payload the store never wrote; it fails to decrypt, so get returns null and
        // deletes the entry.
        secure.edit().putString("b", Base64.encodeToString(new byte[40], Base64.NO_WRAP)).commit();
        assertNull(call(a, SS, "get", "key", "b"));
        assertFalse(secure.contains("b"));
    }

    @Test
    public void initialLinkIsHandedOverOnceAndOnlyFromTheAllowList() {
        MainActivity a = TestHost.launch(view("tellerio://profile/42"));
        assertEquals("tellerio://profile/42", call(a, DL, "getInitialLink"));
        // A second read returns null, since the link is handed over once.
        assertNull(call(a, DL, "getInitialLink"));
        // A relaunch from recents carries its old intent again, so its link is not handed over.
        Intent recents = view("tellerio://post/1").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertNull(call(TestHost.launch(recents), DL, "getInitialLink"));
        // An https link on a host outside the allow list is dropped.
        assertNull(call(TestHost.launch(view("https://evil.example/profile")), DL, "getInitialLink"));

        // The link an inbox notification carries.
        call(a, "com.tellerio.app/notifications", "showInboxNotification", "id", 1, "partnerId", 3);
        // The notification's content intent, relaunched, yields a tellerio: link.
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        String link = (String) call(TestHost.launch(open), DL, "getInitialLink");
        assertTrue(link, link.startsWith("tellerio:"));
    }

    @Test
    public void newLinkWaitsForDartThenGoesToOnDeepLink() {
        MainActivity a = TestHost.launch(null);
        a.onNewIntent(view("https://learnapp.example/p/1"));
        a.onNewIntent(view("https://www.learnapp.example/p/2"));
        a.onNewIntent(view("tellerio://settings/3"));
        assertEquals("https://www.learnapp.example/p/2", call(a, DL, "getInitialLink"));

        // After the initial link has been read, an allowed link goes to Dart through onDeepLink,
        // while the ftp link is dropped.
        a.onNewIntent(view("tellerio://auth-callback?code=9"));
        a.onNewIntent(view("ftp://learnapp.example/x"));
        List<Object> links = new ArrayList<>();
        // Each Dart call is recorded as channel, method and arguments.
        for (Object[] c : TestHost.dartCalls(a)) if (c[0].equals(DL)) links.add(c[1] + " " + c[2]);
        assertEquals(List.of("onDeepLink tellerio://auth-callback?code=9"), links);
    }
}
