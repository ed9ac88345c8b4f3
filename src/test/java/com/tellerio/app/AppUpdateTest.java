/*
 * Drives the app_update channel of a launched MainActivity against a local HTTP server that serves
 * a 3000-byte random body with an ETag and honours byte ranges. setUp seeds the body, marks the
 * app debuggable, starts the server, gives the installed package a signature and install
 * permission, and clears FileProvider's root cache. archive() tells the shadow package manager
 * what a file at an update path parses as, so each test steers package verification. The tests
 * cover a checked download and install, resuming after a cut, checksum failure, pause and cancel,
 * verification failures, the install intent's secret, and the startup cleanup.
 */
package com.tellerio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import unnamed.AppHelper;

/** com.tellerio.app/app_update, the update service and the install intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchivePackageManager.class)
public class AppUpdateTest {
    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();
    final byte[] body = new byte[3000];
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * When above zero, the first unranged response stops after 1000 bytes, short of its declared
     * 3000.
     */
    volatile int cut;
    /**
     * When set, the first unranged response sends 1000 bytes, then waits up to 10 seconds on this
     * latch before sending the rest.
     */
    volatile CountDownLatch hold;
    HttpServer server;
    String url;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same body in every run, so its SHA-256 is the same too.
        new Random(1).nextBytes(body);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets one handler stall on the latch without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Serves the update with an ETag and byte ranges; `cut` ends the first full response early,
        // `hold` stalls it after 1000 bytes.
        server.createContext("/u.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Logs each request's Range and If-Range headers, with the text null for one that is
            // absent, as in "null null".
            requests.add(range + " " + ex.getRequestHeaders().getFirst("If-Range"));
            // Keeps only the digits of the Range header, so "bytes=1000-" gives 1000; only an
            // open-ended range from one offset is understood.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.getResponseHeaders().add("ETag", "\"e1\"");
            // A ranged request gets 206 and the tail's length: from 1000 the reply is 2000 bytes
            // labelled 1000-2999/3000.
            if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-2999/3000");
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            OutputStream out = ex.getResponseBody();
            try {
                // Only an unranged request is cut or held; a resumed one always gets the plain
                // tail.
                if (from == 0 && (cut > 0 || hold != null)) {
                    out.write(body, 0, 1000);
                    out.flush();
                    // Returning still closes the exchange in finally, leaving 2000 of the declared
                    // 3000 bytes unsent.
                    if (cut > 0) return;
                    hold.await(10, TimeUnit.SECONDS);
                    // After the latch opens, bytes 1000 to 2999 follow on the same response.
                    from = 1000;
                }
                out.write(body, from, body.length - from);
            } catch (Exception ignored) {
            } finally {
                ex.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/u.apk";
        // The installed package signs with bytes {1, 2, 3}, the same signature every archive()
        // file gets.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing(1);
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // Each test stands for a new process: FileProvider's cache of roots (the last test's cacheDir) starts empty.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once; each test starts its own.
        server.stop(0);
    }

    /**
     * Arguments come as alternating names and values, e.g. "versionCode", 5 becomes
     * {versionCode=5}.
     */
    static Object call(MainActivity a, String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return TestHost.call(a, "com.tellerio.app/app_update", method, args);
    }

    /**
     * The argument sets only the signature's first byte; the other two are fixed.
     */
    static SigningInfo signing(int b) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(new byte[]{(byte) b, 2, 3})});
        return info;
    }

    /** The host's package manager reads the archive of that version as given. */
    File archive(int code, String packageName, boolean write) throws Exception {
        // The path is under cacheDir/apk_updates with the version code in the name, e.g. code 5
        // gives ..._v5.apk.
        File f = new File(app.getCacheDir(), "apk_updates/tellerio_v" + code + ".apk");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(code);
        info.signingInfo = signing(1);
        f.getParentFile().mkdirs();
        // With write false only the archive info is registered, so a download can create the file
        // at this path later.
        if (write) Files.write(f.toPath(), body);
        // The info is registered under the file's canonical path.
        shadowOf(pm).setPackageArchiveInfo(f.getCanonicalPath(), info);
        return f;
    }

    Map<?, ?> status(MainActivity a, int code) {
        return (Map<?, ?>) call(a, "getDownloadStatus", "versionCode", code);
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Lowercase hex, two digits a byte, so the digest gives 64 characters.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    Intent installIntent(int code, String token) {
        // Carries the same extras as the ready notification's content intent, so a launch with it
        // acts like a tap on that notification.
        return new Intent(app, MainActivity.class).putExtra("pm_install_version_code", code).putExtra("pm_install_token", token);
    }

    @Test
    public void downloadsChecksAndInstallsFromTheReadyNotification() throws Exception {
        // Registered first so the finished file parses as version 5 of this package.
        File apk = archive(5, app.getPackageName(), false);
        MainActivity a = TestHost.launch(null);
        assertEquals(Collections.singletonMap("ok", true), call(a, "startBackgroundDownload",
                "url", url, "versionCode", 5, "versionName", "2.0", "apkSha256", sha256(body)));
        // Waits both for the file and for the service to leave its active state, so the status
        // read next is final.
        TestHost.idleUntil(() -> apk.exists() && !AppUpdateDownloadService.isActiveStatus(), 10000);
        Map<?, ?> st = status(a, 5);
        assertEquals("completed", st.get("status"));
        assertEquals(3000L, ((Number) st.get("receivedBytes")).longValue());
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));

        // The ready notification opens MainActivity with the version and a token that must equal
        // the secret kept in the secure store.
        Notification ready = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9402);
        Intent open = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("pm_install_version_code", 0));
        String token = open.getStringExtra("pm_install_token");
        // The token is checked only for its length and for equality with the stored secret.
        assertTrue(token.length() >= 24);
        assertEquals(token, AppHelper.readSecret(app, "update_install_intent_secret"));

        assertEquals(Collections.singletonMap("ok", true), call(a, "installApk", "filePath", st.get("filePath")));
        // The install goes to an activity given the APK as a content uri with the package-archive
        // type.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
    }

    @Test
    public void offlineDownloadWaitsForNetworkThenResumesWithRange() throws Exception {
        // The first response breaks after 1000 bytes and the download then waits for a network.
        cut = 1000;
        MainActivity a = TestHost.launch(null);
        call(a, "startBackgroundDownload", "url", url, "versionCode", 8, "versionName", "2.1");
        // waiting_network must show both in the service's status and through the channel.
        TestHost.idleUntil(() -> "waiting_network".equals(AppUpdateDownloadService.currentStatus), 10000);
        assertEquals("waiting_network", status(a, 8).get("status"));

        // The host: the network comes back validated.
        TestHost.defaultNetwork(true);
        File apk = new File(app.getCacheDir(), "apk_updates/tellerio_v8.apk");
        TestHost.idleUntil(apk::exists, 10000);
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        // The first request carries neither header; the resume asks for bytes from 1000 with the
        // ETag the first reply gave.
        assertEquals(Arrays.asList("null null", "bytes=1000- \"e1\""), requests);
    }

    @Test
    public void checksumMismatchEndsInErrorWithoutFile() throws Exception {
        MainActivity a = TestHost.launch(null);
        // The expected hash is that of one zero byte, which the 3000-byte body cannot match.
        call(a, "startBackgroundDownload", "url", url, "versionCode", 9, "apkSha256", sha256(new byte[1]));
        TestHost.idleUntil(() -> "error".equals(AppUpdateDownloadService.currentStatus), 10000);
        Map<?, ?> st = status(a, 9);
        assertEquals("error", st.get("status"));
        assertEquals("Update file checksum mismatch.", st.get("error"));
        // The folder must still exist and be empty: neither the finished nor a partial file is
        // left.
        assertArrayEquals(new String[0], new File(app.getCacheDir(), "apk_updates").list());
    }

    @Test
    public void pauseKeepsPartialBytesAndCancelRemovesThem() throws Exception {
        // The held first response keeps the download at 1000 bytes until the latch opens.
        hold = new CountDownLatch(1);
        MainActivity a = TestHost.launch(null);
        call(a, "startBackgroundDownload", "url", url, "versionCode", 10);
        TestHost.idleUntil(() -> AppUpdateDownloadService.currentReceivedBytes >= 1000, 10000);
        assertEquals(true, call(a, "pauseBackgroundDownload"));
        Map<?, ?> st = status(a, 10);
        assertEquals("paused", st.get("status"));
        assertEquals(1000L, ((Number) st.get("receivedBytes")).longValue());
        // Opening the latch lets the stalled handler finish rather than wait out its 10 seconds.
        hold.countDown();

        assertEquals(true, call(a, "cancelBackgroundDownload", "versionCode", 10));
        assertEquals("idle", status(a, 10).get("status"));
        assertArrayEquals(new String[0], new File(app.getCacheDir(), "apk_updates").list());
        SharedPreferences prefs = app.getSharedPreferences("pm_app_update_dl", 0);
        // Every record of version 10 ends in _10, so none may remain after the cancel.
        for (String key : prefs.getAll().keySet()) assertFalse(key, key.endsWith("_10"));
    }

    @Test
    public void archiveOfAnotherPackageOrNotNewerFailsVerification() throws Exception {
        // The start's cleanup removes files of installed versions: let it finish first.
        File dir = archive(1, app.getPackageName(), true).getParentFile();
        MainActivity a = TestHost.launch(null);
        // Version 1 is the installed version, so the startup cleanup removes its file and then the
        // folder; the folder going shows the cleanup ran.
        TestHost.idleUntil(() -> !dir.exists(), 5000);
        // One archive names another package, the other is version 1, not newer than the installed
        // version 1; both are written after the cleanup so it cannot remove them.
        for (File f : new File[]{archive(11, "com.other.app", true), archive(1, app.getPackageName(), true)}) {
            Map<?, ?> r = (Map<?, ?>) call(a, "installApk", "filePath", f.getPath());
            assertEquals("Downloaded APK package verification failed.", r.get("message"));
        }
        // No installer activity was started for either file.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installIntentNeedsTheKeptSecretAndInstallPermission() throws Exception {
        // A 27-character secret; the launches below pass a 5-character token and the secret with
        // one extra character.
        String secret = "kept-secret-of-27-chars-abc";
        SharedPreferences prefs = app.getSharedPreferences("pm_app_update_dl", 0);
        // commit writes at once, before the launch reads the preferences.
        prefs.edit().putString("install_intent_secret", secret).commit();
        archive(7, app.getPackageName(), true);
        TestHost.launch(installIntent(7, "short"));
        TestHost.launch(installIntent(7, secret + "x"));
        // Neither wrong token starts the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The plain secret went into the secure store when first read.
        assertFalse(prefs.contains("install_intent_secret"));
        assertEquals(secret, AppHelper.readSecret(app, "update_install_intent_secret"));

        TestHost.launch(installIntent(7, secret));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // Without the install permission: the permission screen, then the install on the next resume.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        TestHost.launch(installIntent(7, secret));
        // The install permission screen is started instead of the installer.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        TestHost.launch(null);
        // With the permission back, the pending install starts the installer.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void versionPermissionAndMissingParameters() {
        MainActivity a = TestHost.launch(null);
        Map<String, Object> version = new HashMap<>();
        version.put("versionCode", 1);
        version.put("versionName", "1.0.0");
        // The host's package reports versionCode 1 and versionName 1.0.0, the values the
        // stale-file tests treat as installed.
        assertEquals(version, call(a, "getAppVersion"));
        assertEquals(true, call(a, "canInstallPackages"));
        assertEquals(true, call(a, "openInstallPermissionSettings"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(app).getNextStartedActivity().getAction());
        // A blank url counts as missing even with a version code.
        assertEquals("Missing update download parameters.",
                ((Map<?, ?>) call(a, "startBackgroundDownload", "url", " ", "versionCode", 3)).get("message"));
    }

    @Test
    public void startRemovesStaleUpdateFilesAndRecords() throws Exception {
        File stale = archive(1, app.getPackageName(), true);
        // A partial file of version 12, newer than the installed version 1, must survive the
        // cleanup.
        File newer = new File(stale.getParentFile(), "tellerio_v12.apk.part");
        Files.write(newer.toPath(), body);
        SharedPreferences prefs = app.getSharedPreferences("pm_app_update_dl", 0);
        // Records end in the version code, so total_1 belongs to the installed version and
        // total_12 to the newer one.
        prefs.edit().putLong("total_1", 3000L).putLong("total_12", 3000L).commit();
        TestHost.launch(null);
        // Waits until both the file and the record of version 1 are gone.
        TestHost.idleUntil(() -> !stale.exists() && !prefs.contains("total_1"), 5000);
        assertFalse(stale.exists());
        assertFalse(prefs.contains("total_1"));
        assertTrue(newer.exists());
        assertTrue(prefs.contains("total_12"));
    }
}
