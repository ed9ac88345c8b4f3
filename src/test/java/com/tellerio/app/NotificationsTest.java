/*
 * Drives the app's notifications method channel through a launched MainActivity under Robolectric
 * and checks what each call leaves behind: values in the pm_native_notify preferences and in the
 * secret store, posted notifications, media players started for the sound, requests to a local
 * HTTP server acting as the delivery endpoint, and calls back into Dart. Push messages and new
 * tokens arrive by building the Firebase messaging service with an intent, the way the system
 * starts it. Tests that need a signed-in user call signedIn first, which starts that server and
 * syncs state pointing at it. tearDown stops the server and clears the injected token failure so a
 * later test gets a token again.
 */
package com.tellerio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import unnamed.AppHelper;
import unnamed.NativeNotifier;

/** The notifications channel, push messages, the network notice. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Every channel call in this class uses this name, except one deep-link read that passes its
     * own channel.
     */
    static final String CH = "com.tellerio.app/notifications";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler adds entries on its own thread while the test
     * thread reads them; each entry is "METHOD URI Authorization body".
     */
    final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    HttpServer server;

    /**
     * Pairs alternating arguments into a map, so args("partnerId", 9, "msgId", 43) gives
     * {partnerId=9, msgId=43}; an odd count throws on the missing value, and a repeated key keeps
     * its last value.
     */
    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Object call(MainActivity a, String method, Object... kv) {
        return TestHost.call(a, CH, method, args(kv));
    }

    /**
     * Mode 0 is MODE_PRIVATE; this is the file where the notifier keeps its synced state,
     * watermark and list of notified ids.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("pm_native_notify", 0);
    }

    /**
     * Lists only notifications still showing, so an empty list after a cancel or a clear shows
     * they were removed.
     */
    List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Signed in as user 7 with the delivery endpoint on a local server. */
    MainActivity signedIn(boolean debuggable, int activePartner) throws Exception {
        // Sets the flag on the running app's own ApplicationInfo; the release-build test leaves it
        // clear and expects no request to reach this plain-http server.
        if (debuggable) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Port 0 lets the system choose a free port, read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posts.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        MainActivity a = TestHost.launch(null);
        // The token "api1" comes back as "Bearer api1" on the delivery report; an activePartnerId
        // of 0 means no chat is open, while 9 matches the partner_id the pushes carry.
        call(a, "syncNativeState", "token", "api1", "baseUrl", "http://127.0.0.1:" + server.getAddress().getPort(),
                "userId", 7, "activePartnerId", activePartner, "authenticated", true);
        return a;
    }

    /** Starts the push service as FCM does, with a message or a new token. */
    static void fcm(String action, String... kv) {
        // Every extra is a string, as in an FCM data payload; startCommand(0, 1) hands the intent
        // to the service as a system start with id 1.
        Intent intent = new Intent(action);
        for (int i = 0; i < kv.length; i += 2) intent.putExtra(kv[i], kv[i + 1]);
        Robolectric.buildService(PmFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    static void push(String... kv) {
        fcm(FirebaseMessagingService.ACTION_MESSAGE, kv);
    }

    /** Captures the media players the notification sound creates; the device's volume is up. */
    List<MediaPlayer> players() {
        // The notification stream is set to 5, so the sound is checked with the volume up.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // Gives every data source a 100 ms duration and no preparation delay, so the shadow
        // players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Records each player created from here on, including ones created off the main thread.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    boolean soundPlayed(List<MediaPlayer> players) throws Exception {
        // Queues an empty task behind the sound work and waits on it, so the players are checked
        // after that work when the executor runs tasks in order.
        NativeNotifier.SOUND_EXECUTOR.submit(() -> {}).get();
        // Only a started player whose source is the default notification sound counts.
        DataSource notificationSound = DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI);
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED && notificationSound.equals(shadowOf(p).getDataSource())) return true;
        }
        return false;
    }

    @After
    public void tearDown() {
        // Only signedIn starts a server, so tests that skip it have nothing to stop.
        if (server != null) server.stop(0);
        // Set only by the FCM token test; left in place it would make token fetches fail in later
        // tests.
        FirebaseMessaging.tokenFailure = null;
    }

    @Test
    public void syncKeepsStateAndWatermarksOnlyMoveForward() {
        MainActivity a = TestHost.launch(null);
        prefs().edit().putString("token", "plain").apply();
        // The token " t1 " is trimmed and moved to the secret store, the plain "token" key left in
        // the preferences is removed, and a blank baseUrl falls back to the default host.
        call(a, "syncNativeState", "token", " t1 ", "baseUrl", " ", "userId", 7, "lastNotifiedId", 120, "activePartnerId", 3);
        assertEquals("https://learnapp.example", prefs().getString("baseUrl", null));
        assertEquals(7, prefs().getInt("userId", 0));
        assertEquals(3, prefs().getInt("activePartnerId", 0));
        assertFalse(prefs().contains("token"));
        assertEquals("t1", AppHelper.readSecret(app, "native_notify_token"));
        // A lower lastNotifiedId (100 after 120) is ignored; 130 then raises it.
        call(a, "syncNativeState", "token", "t1", "userId", 7, "lastNotifiedId", 100);
        assertEquals(120, call(a, "getLastNotifiedId"));
        call(a, "syncNativeState", "token", "t1", "userId", 7, "lastNotifiedId", 130);
        assertEquals(130, call(a, "getLastNotifiedId"));
    }

    @Test
    public void anotherUserResetsStateAndSignOutClearsIt() {
        MainActivity a = TestHost.launch(null);
        call(a, "syncNativeState", "token", "t1", "userId", 7, "lastNotifiedId", 120);
        // Showing message 150 raises the watermark from 120 to 150 on its own.
        call(a, "showInboxNotification", "id", 150, "partnerId", 4);
        assertEquals(150, call(a, "getLastNotifiedId"));
        // A different userId resets state: the watermark becomes 5 even though it is lower, and
        // the notified-id list and shown notifications are cleared.
        call(a, "syncNativeState", "token", "t2", "userId", 8, "lastNotifiedId", 5);
        assertEquals(5, call(a, "getLastNotifiedId"));
        assertFalse(prefs().contains("notified_msg_ids_csv"));
        assertTrue(posted().isEmpty());
        // Sign-out with an empty token removes the user, zeroes the watermark and deletes the
        // stored secret.
        call(a, "syncNativeState", "token", "", "authenticated", false);
        assertFalse(prefs().contains("userId"));
        assertEquals(0, call(a, "getLastNotifiedId"));
        assertNull(AppHelper.readSecret(app, "native_notify_token"));
    }

    @Test
    public void inboxNotificationOpensThatChatAndIsCancelled() {
        MainActivity a = TestHost.launch(null);
        // Without sender or preview the notification uses the fixed title and text asserted below.
        call(a, "showInboxNotification", "id", 5, "partnerId", 9);
        Notification n = posted().get(0);
        assertEquals("New Message", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("You received a new message.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Relaunching MainActivity with the notification's intent makes the deep-link channel
        // report the chat link for partner 9.
        MainActivity chat = TestHost.launch(open);
        assertEquals("tellerio://inbox?partnerId=9", TestHost.call(chat, "com.tellerio.app/deeplink", "getInitialLink", null));
        // Cancelling by partner 9 removes the notification shown for partner 9.
        call(a, "cancelInboxNotification", "partnerId", 9);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void soundPermissionAndClearUserCaches() throws Exception {
        MainActivity a = TestHost.launch(null);
        List<MediaPlayer> players = players();
        call(a, "playNotificationSound");
        assertTrue(soundPlayed(players));
        call(a, "requestPermission");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        File share = new File(app.getCacheDir(), "incoming_share/a.txt");
        File pdf = new File(app.getCacheDir(), "note_pdfs/a.pdf");
        // The chain stops at the first failing step, so a file that could not be made fails here
        // rather than passing the later exists check.
        assertTrue(share.getParentFile().mkdirs() && share.createNewFile() && pdf.getParentFile().mkdirs() && pdf.createNewFile());
        call(a, "showInboxNotification", "id", 6, "partnerId", 2);
        // One call deletes both cache folders' files, the notified-id list and the shown
        // notification.
        assertEquals(true, call(a, "clearUserCaches"));
        assertFalse(share.exists() || pdf.exists() || prefs().contains("notified_msg_ids_csv"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void pushNotifiesOncePerMessageAndReportsDelivery() throws Exception {
        signedIn(true, 0);
        // The title comes from sender_name; the delivery report below carries msg_id 42 as a
        // number in message_ids and the synced token as the bearer.
        push("type", "inbox_message", "msg_id", "42", "partner_id", "9", "sender_name", "Ann", "preview", "Hi");
        assertEquals("Ann", String.valueOf(posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("POST /api/inbox/delivered?bg=1 Bearer api1 {\"message_ids\":[42]}", posts.get(0));
        // Clearing first lets the empty list after the repeat push show that id 42 was not posted
        // again.
        app.getSystemService(NotificationManager.class).cancelAll();
        push("type", "inbox_message", "msg_id", "42", "partner_id", "9");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void pushForTheOpenChatWakesDartInstead() throws Exception {
        MainActivity a = signedIn(true, 9);
        List<MediaPlayer> players = players();
        // No type is given; pushes without one are handled as inbox messages, as the release-build
        // test shows too.
        push("msg_id", "43", "partner_id", "9", "preview", "Hi");
        assertTrue(posted().isEmpty());
        // With chat 9 open nothing is posted, yet id 43 is recorded so a later push of it is not
        // shown again.
        assertTrue(prefs().getString("notified_msg_ids_csv", "").contains("43"));
        assertTrue(soundPlayed(players));
        // Runs what was posted to the main thread so the Dart call is made before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Object[] wake = TestHost.dartCalls(a).get(TestHost.dartCalls(a).size() - 1);
        assertEquals("onPushInboxWake", wake[1]);
        // The string extras reach Dart as the integers 9 and 43.
        assertEquals(args("partnerId", 9, "msgId", 43), wake[2]);
        // The delivery report is still sent once for a message that wakes Dart.
        assertEquals(1, posts.size());
    }

    @Test
    public void releaseBuildSendsNoReportOverHttp() throws Exception {
        signedIn(false, 0);
        // Without the debuggable flag the notification is posted but no delivery report is sent.
        push("msg_id", "44", "partner_id", "9");
        assertEquals(1, posted().size());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void signedOutOrOtherTypeIsDropped() throws Exception {
        MainActivity a = signedIn(true, 0);
        // Type "call" is dropped while signed in; the second push is dropped because sign-out came
        // first.
        push("type", "call", "msg_id", "45", "partner_id", "9");
        call(a, "syncNativeState", "token", "", "authenticated", false);
        push("msg_id", "46", "partner_id", "9");
        assertTrue(posted().isEmpty());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void fcmTokenIsRepliedAndStoredOrFallsBackToTheStoredOne() {
        MainActivity a = TestHost.launch(null);
        // The token the Firebase stub issues is the one replied and saved under fcm_token.
        String issued = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(issued, call(a, "getFcmToken"));
        assertEquals(issued, prefs().getString("fcm_token", null));
        fcm(FirebaseMessagingService.ACTION_NEW_TOKEN, "token", "fresh");
        assertEquals("fresh", prefs().getString("fcm_token", null));
        // With the fetch failing, the reply is the token stored from the last new-token start.
        FirebaseMessaging.tokenFailure = new java.io.IOException("offline");
        assertEquals("fresh", call(a, "getFcmToken"));
    }

    @Test
    public void validatedNetworkIsReportedOncePerWindow() {
        MainActivity a = TestHost.launch(null);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities none = ShadowNetworkCapabilities.newInstance();
        NetworkCapabilities ok = ShadowNetworkCapabilities.newInstance();
        shadowOf(ok).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(ok).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Takes the first callback registered on the ConnectivityManager and feeds it changes
        // directly.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Traced: steps 1 and 4 turn validated and are each reported; step 2 repeats validated
        // with no change; step 6 turns validated with no clock advance since step 4, inside the
        // window, so it is not reported, which gives 2.
        NetworkCapabilities[] steps = {none, ok, ok, none, ok, none, ok};
        for (int i = 0; i < steps.length; i++) {
            // 2 s apart, so only a change to validated counts; the last two come within 1500 ms.
            if (i < 5) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), steps[i]);
        }
        // Reports reach Dart through the main looper, so it is drained before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, TestHost.dartCalls(a).stream().filter(c -> "onNetworkAvailable".equals(c[1])).count());
    }
}
