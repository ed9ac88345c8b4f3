/*
 * Hosts the Flutter UI and connects six method channels to native Android work: deep links and
 * incoming shares, notification state, media and document downloads, PDF caching and page
 * rendering, in-app APK updates, and a key-value secret store. configureFlutterEngine creates the
 * channels, installs their handlers and captures the launch link or share, and
 * cleanUpFlutterEngine detaches and nulls them again. The engineAttached flag, checked by
 * safeReply, drops replies that arrive after teardown. Links and shared content that arrive before
 * Dart asks for them are parked in initialLink and pendingSharedContent until getInitialLink or
 * getInitialSharedContent marks Dart as ready. On Android versions below 10, a call that needs
 * storage permission is parked as a single PendingDownload and resumed in
 * onRequestPermissionsResult, and a pending APK install version is kept in preferences for five
 * minutes so onResume can finish it.
 */
package com.tellerio.app;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

import unnamed.ActivityRunnable;
import unnamed.ApiCompat;
import unnamed.AppHelper;
import unnamed.AppUpdateStore;
import unnamed.BackgroundTask;
import unnamed.ChannelHandler;
import unnamed.Charsets;
import unnamed.ClearCachesTask;
import unnamed.DispatchRunnable;
import unnamed.DocumentDownloadTask;
import unnamed.FcmTokenStore;
import unnamed.FileUtils;
import unnamed.MainActivityCompanion;
import unnamed.MapBuilder;
import unnamed.MediaDownloadTask;
import unnamed.MediaDownloadUtils;
import unnamed.MediaSaveTask;
import unnamed.NativeNotifier;
import unnamed.NetworkCallbackListener;
import unnamed.ObjectUtils;
import unnamed.Pair;
import unnamed.PdfCacheUtils;
import unnamed.PdfDownloadTask;
import unnamed.PdfPageRenderTask;
import unnamed.PdfSaveTask;
import unnamed.PendingDownload;
import unnamed.PendingDownloadReply;
import unnamed.Ref;
import unnamed.ReplyCallback;
import unnamed.ResultMessage;
import unnamed.ServiceStarter;
import unnamed.ShareFiles;
import unnamed.ShareTask;
import unnamed.StringPrefixUtils;
import unnamed.StringUtils;
import unnamed.TaskCompleteListener;
import unnamed.ValueFunction;
import unnamed.WindowUtils;

/**
 * Main Activity with all native channels:
 *   - Deep links          (com.tellerio.app/deeplink)
 *   - Notifications       (com.tellerio.app/notifications)
 *   - Media save          (com.tellerio.app/media_download)
 *   - PDF viewer          (com.tellerio.app/pdf_viewer)
 *   - App updates         (com.tellerio.app/app_update)
 *   - Secure store        (com.tellerio.app/secure_store)
 *   - Share receiver      (com.tellerio.app/deeplink  → onSharedContent)
 */
public final class MainActivity extends FlutterActivity {
    public static final MainActivityCompanion Companion = new MainActivityCompanion();

    /**
     * The channel names must match the names the Dart side opens; a call on a name with no
     * registered handler never reaches this class.
     */
    private final String deepLinkChannelName = "com.tellerio.app/deeplink";
    private final String notificationChannelName = "com.tellerio.app/notifications";
    private final String mediaDownloadChannelName = "com.tellerio.app/media_download";
    private final String pdfViewerChannelName = "com.tellerio.app/pdf_viewer";
    private final String appUpdateChannelName = "com.tellerio.app/app_update";
    private final String secureStoreChannelName = "com.tellerio.app/secure_store";

    /**
     * The same preference file name also appears as a literal in getDownloadStatus, where
     * per-version download metadata (total size, expected hash, version name) is read from it, so
     * the two must stay in step.
     */
    private static final String UPDATE_PREFS_NAME = "pm_app_update_dl";
    private static final String KEY_PENDING_INSTALL_VER = "pending_install_version_code";
    private static final String KEY_PENDING_INSTALL_AT_MS = "pending_install_requested_at_ms";
    /**
     * 5 × 60 × 1000 = 300000 ms; loadPendingInstallVersion discards a persisted install request
     * older than this, so a permission grant long after the request does not trigger an unexpected
     * install.
     */
    private static final long PENDING_INSTALL_TTL_MS = 5L * 60L * 1000L;

    /**
     * Each channel reference is set in configureFlutterEngine and set to null in
     * cleanUpFlutterEngine, so every use elsewhere checks for null or reads the field into a local
     * first.
     */
    private MethodChannel deepLinkChannel;
    private MethodChannel notificationChannel;
    private MethodChannel mediaDownloadChannel;
    private MethodChannel pdfViewerChannel;
    private MethodChannel appUpdateChannel;
    private MethodChannel secureStoreChannel;

    /**
     * Holds the most recent allowed link until Dart consumes it through getInitialLink; a newer
     * link replaces an unconsumed older one, so only the latest survives.
     */
    private String initialLink;
    /**
     * Holds at most one shared-content map waiting for Dart; getInitialSharedContent hands it over
     * exactly once and nulls it.
     */
    private Map<String, ? extends Object> pendingSharedContent;
    /**
     * Becomes true only when Dart calls getInitialLink or getInitialSharedContent, and is reset on
     * every engine configure and cleanup; until then links and shares are parked instead of
     * pushed.
     */
    private boolean dartDeepLinkReady;
    /**
     * Declared volatile so the value written on engine attach and teardown is visible to reads
     * from any thread, including the reply paths that go through safeReply.
     */
    private volatile boolean engineAttached;

    /**
     * At most one download can wait for the storage permission; starting another answers the
     * previous one with "Download superseded." before replacing it.
     */
    private PendingDownload pendingDownload;
    /**
     * In-memory copy of the persisted pending install version; 0 means none, and onResume falls
     * back to preferences when this is 0, which covers a recreated activity.
     */
    private int pendingInstallVersionCode;

    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    /**
     * Seeded in registerNetworkCallback with whether the current default network is validated for
     * internet, before the callback is registered, so the callback starts from a known baseline.
     */
    public final AtomicBoolean wasValidatedConnected = new AtomicBoolean(false);
    /**
     * Stores the elapsedRealtime of the last scheduled network notice; starting at 0 lets the
     * first call through once the device has been up for more than 1500 ms.
     */
    private final AtomicLong lastNetworkNotifyAtMs = new AtomicLong(0L);

    /**
     * One static single-thread executor shared by every instance, so start-up work and cache
     * clearing run one at a time in submission order and never overlap each other.
     */
    private static final ExecutorService startupExecutor = Executors.newSingleThreadExecutor();

    /**
     * Returns early for a destroyed or finishing activity, since the channel may already be gone;
     * any failure of the channel call is swallowed.
     */
    private static void invokeNetworkAvailableOnUi(MainActivity activity) {
        if (activity.isDestroyed() || activity.isFinishing()) return;
        try {
            // Reading the field once into a local means a teardown that nulls the field between
            // the check and the call cannot cause a null dereference.
            MethodChannel mc = activity.notificationChannel;
            if (mc != null) mc.invokeMethod("onNetworkAvailable", Boolean.TRUE);
        } catch (Throwable ignored) {}
    }

    /**
     * Public entry point so code outside this class can reach the private notice method.
     */
    public static void runNetworkAvailableNotice(MainActivity activity) {
        invokeNetworkAvailableOnUi(activity);
    }

    /**
     * Throttles network-available notices to at most one per 1500 ms. Example: last = 10000, a
     * call at 11000 gives 1000 < 1500 and is dropped; a call at 11600 gives 1600 and moves last to
     * 11600.
     */
    public final void notifyFlutterNetworkAvailable() {
        long now = SystemClock.elapsedRealtime();
        long last = lastNetworkNotifyAtMs.get();
        if (now - last < 1500L) return;
        // If another thread updated the timestamp since it was read, the compare-and-set fails and
        // this call drops out, so concurrent callers schedule only one notice.
        if (!lastNetworkNotifyAtMs.compareAndSet(last, now)) return;
        // Hops to the main thread, where Flutter channel calls have to be made.
        runOnUiThread(new ActivityRunnable(this, 0));
    }

    /**
     * Registers once for default-network changes; the guard makes repeated onStart calls a no-op
     * while a callback is active.
     */
    private void registerNetworkCallback() {
        // The application context is used so the system service lookup is not tied to this
        // activity instance.
        if (networkCallback != null) return;
        try {
            Object cmObj = getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = cmObj instanceof ConnectivityManager ? (ConnectivityManager) cmObj : null;
            if (cm == null) return;
            // The baseline is captured before registering so the first callback can be compared
            // against the state at registration time.
            wasValidatedConnected.set(isCurrentlyValidatedConnected(cm));
            NetworkCallbackListener cb = new NetworkCallbackListener(this, 1);
            cm.registerDefaultNetworkCallback(cb);
            // The fields are assigned only after registration succeeds; if it throws,
            // networkCallback stays null and the next onStart tries again.
            connectivityManager = cm;
            networkCallback = cb;
        } catch (Throwable ignored) {}
    }

    /**
     * May run several times for one stop (onStop, onDestroy, cleanUpFlutterEngine); clearing the
     * field before unregistering makes every later call return at the null check.
     */
    private void unregisterNetworkCallback() {
        ConnectivityManager.NetworkCallback cb = networkCallback;
        if (cb == null) return;
        networkCallback = null;
        try {
            ConnectivityManager cm = connectivityManager;
            if (cm != null) cm.unregisterNetworkCallback(cb);
        } catch (Throwable ignored) {}
        // Cleared even when unregisterNetworkCallback threw, so no stale manager is kept.
        connectivityManager = null;
    }

    /**
     * Reports true only for an active network that has both the internet and validated
     * capabilities; a network with internet capability that the system has not validated, such as
     * one behind a captive portal, gives false, as does any exception.
     */
    private boolean isCurrentlyValidatedConnected(ConnectivityManager cm) {
        try {
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Public static form of the check so code outside this class can query it against a given
     * manager.
     */
    public static final boolean isCurrentlyValidatedConnected(MainActivity activity, ConnectivityManager cm) {
        return activity.isCurrentlyValidatedConnected(cm);
    }

    /**
     * Resets both the in-memory and the persisted pending version; apply writes the removal
     * asynchronously.
     */
    private void clearPendingInstallVersion() {
        pendingInstallVersionCode = 0;
        getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove(KEY_PENDING_INSTALL_VER).remove(KEY_PENDING_INSTALL_AT_MS).apply();
    }

    /**
     * Returns the persisted version only while it is fresh. Example: version 42 saved at time T
     * gives 42 at T+4 min, but at T+6 min the age of 360000 ms exceeds 300000, so the entry is
     * cleared and 0 is returned.
     */
    private int loadPendingInstallVersion() {
        SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE);
        int version = prefs.getInt(KEY_PENDING_INSTALL_VER, 0);
        long requestedAt = prefs.getLong(KEY_PENDING_INSTALL_AT_MS, 0L);
        if (version <= 0) return 0;
        long ageMs = System.currentTimeMillis() - requestedAt;
        // A missing timestamp (0) or a negative age, meaning the wall clock moved backwards since
        // saving, is treated as expired as well.
        if (requestedAt <= 0L || ageMs < 0L || ageMs > PENDING_INSTALL_TTL_MS) {
            clearPendingInstallVersion();
            return 0;
        }
        return version;
    }

    /**
     * The notification permission only exists as a runtime permission from API 33 (TIRAMISU);
     * below that, and when already granted, nothing is requested.
     */
    private void requestPostNotificationsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        // Request code 1001 is not looked at by onRequestPermissionsResult, which only acts on
        // 1002.
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
    }

    /**
     * Every asynchronous answer to Dart goes through here: once the engine is detached or the
     * activity destroyed, the reply is dropped.
     */
    private void safeReply(MethodChannel.Result result, Object value) {
        if (!engineAttached || isDestroyed()) return;
        // Flutter throws if a Result is answered twice; the catch keeps such a failure from
        // crashing the caller.
        try { result.success(value); } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.setDecorFitsSystemWindows(getWindow(), false);
    }

    @Override
    public void onStart() { super.onStart(); registerNetworkCallback(); }

    /**
     * Unregisters before super.onStop and marks the app as not in the foreground for the native
     * notifier.
     */
    @Override
    public void onStop() { unregisterNetworkCallback(); NativeNotifier.setForeground(getApplicationContext(), false); super.onStop(); }

    /**
     * Marks the app as in the foreground, then finishes an APK install that was waiting for the
     * unknown-sources permission.
     */
    @Override
    public void onResume() {
        super.onResume();
        NativeNotifier.setForeground(getApplicationContext(), true);
        // Prefers the in-memory value and otherwise reads preferences, which also applies the
        // five-minute expiry.
        int pending = pendingInstallVersionCode > 0 ? pendingInstallVersionCode : loadPendingInstallVersion();
        if (pending <= 0) return;
        boolean canInstall = true;
        // Before API 26 there is no per-app install permission, so canInstall stays true; from 26
        // the app must currently be allowed to request installs, otherwise the pending version is
        // kept for a later resume.
        if (Build.VERSION.SDK_INT >= 26) canInstall = getApplicationContext().getPackageManager().canRequestPackageInstalls();
        if (!canInstall) return;
        // Cleared before installing so a second resume cannot start the same install again.
        clearPendingInstallVersion();
        AppHelper.installDownloadedVersion(getApplicationContext(), pending);
    }

    @Override
    public void onPause() {
        // Foreground is marked false before super.onPause, matching onStop and onDestroy.
        NativeNotifier.setForeground(getApplicationContext(), false);
        super.onPause();
    }

    /**
     * Tears down everything configureFlutterEngine set up; engineAttached goes false first so
     * replies from work still in flight are dropped before the channels disappear.
     */
    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        engineAttached = false;
        // The static wake hook is cleared so the messaging service no longer holds a reference to
        // this activity.
        PmFirebaseMessagingService.onForegroundMessageWake = null;
        unregisterNetworkCallback();
        // A download parked for the storage permission is dropped, so a later permission result
        // finds nothing to resume.
        pendingDownload = null;
        if (deepLinkChannel != null) deepLinkChannel.setMethodCallHandler(null);
        if (notificationChannel != null) notificationChannel.setMethodCallHandler(null);
        if (mediaDownloadChannel != null) mediaDownloadChannel.setMethodCallHandler(null);
        if (pdfViewerChannel != null) pdfViewerChannel.setMethodCallHandler(null);
        if (appUpdateChannel != null) appUpdateChannel.setMethodCallHandler(null);
        if (secureStoreChannel != null) secureStoreChannel.setMethodCallHandler(null);
        // Close any open PDF renderer.
        PdfCacheUtils.cleanupExecutor.execute(new DispatchRunnable(18, null));
        deepLinkChannel = null;
        notificationChannel = null;
        mediaDownloadChannel = null;
        pdfViewerChannel = null;
        appUpdateChannel = null;
        secureStoreChannel = null;
        // Reset so links and shares that arrive before the next engine's Dart code asks for them
        // are parked rather than pushed.
        dartDeepLinkReady = false;
        super.cleanUpFlutterEngine(flutterEngine);
    }

    /**
     * Runs when an engine attaches: it marks the engine as attached, captures the launch link or
     * share, and creates all six channels before any intent is handled, so those handlers can
     * either push to Dart or park.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        engineAttached = true;
        // An activity relaunched from recents carries its old intent, so its link, share and
        // install extras are stale and are ignored.
        boolean launchedFromHistory = getIntent() != null
                && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        // A share intent takes priority over a link: when it is present, initialLink stays null.
        boolean hasShareIntent = !launchedFromHistory && ShareFiles.isShareIntent(getIntent());

        // Notification channels and notification state are set up before any channel handler can
        // be called.
        NativeNotifier.initChannels(getApplicationContext());
        NativeNotifier.refreshNotificationState(getApplicationContext());
        // Reset the foreground chat partner.
        getApplicationContext().getSharedPreferences("pm_native_notify", Context.MODE_PRIVATE)
                .edit().putInt("activePartnerId", 0).apply();
        // Start-up work is queued on the single background thread so engine configuration is not
        // blocked.
        startupExecutor.execute(new ActivityRunnable(this, 1));
        ShareFiles.IO_EXECUTOR.execute(new BackgroundTask(getApplicationContext(), 1));

        // Cleared again here, so a link captured below waits in initialLink until Dart asks for
        // it.
        dartDeepLinkReady = false;

        // The notifier's extracted link is tried first; only when it yields nothing is the raw
        // data URI used, and that URI must pass the allow-list in sanitizeUntrustedIntentLink.
        initialLink = (!launchedFromHistory && !hasShareIntent)
                ? NativeNotifier.extractLink(getApplicationContext(), getIntent()) : null;
        if (!launchedFromHistory && !hasShareIntent) {
            if (initialLink == null) {
                Intent intent = getIntent();
                initialLink = sanitizeUntrustedIntentLink(intent != null ? intent.getDataString() : null);
            }
        } else {
            initialLink = null;
        }
        // Clearing the intent data after capture means a recreated activity, which gets the same
        // intent back from getIntent, does not deliver the link a second time.
        if (!launchedFromHistory && !hasShareIntent && getIntent() != null && getIntent().getData() != null)
            getIntent().setData(null);

        // Each channel gets a ChannelHandler built with this activity and a selector value;
        // cleanUpFlutterEngine replaces every handler with null again.
        deepLinkChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), deepLinkChannelName);
        deepLinkChannel.setMethodCallHandler(new ChannelHandler(this, 2));

        notificationChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), notificationChannelName);
        notificationChannel.setMethodCallHandler(new ChannelHandler(this, 3));
        // A static hook in the messaging service points at this activity through ValueFunction; it
        // must be cleared on cleanup, which cleanUpFlutterEngine does.
        PmFirebaseMessagingService.onForegroundMessageWake = new ValueFunction(0, this);

        mediaDownloadChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), mediaDownloadChannelName);
        mediaDownloadChannel.setMethodCallHandler(new ChannelHandler(this, 4));

        pdfViewerChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), pdfViewerChannelName);
        pdfViewerChannel.setMethodCallHandler(new ChannelHandler(this, 5));

        appUpdateChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), appUpdateChannelName);
        appUpdateChannel.setMethodCallHandler(new ChannelHandler(this, 0));

        secureStoreChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), secureStoreChannelName);
        secureStoreChannel.setMethodCallHandler(new ChannelHandler(this, 1));

        // Share and install intents are handled only after the channels exist; an install intent
        // is checked on any non-history launch, share or not.
        if (!launchedFromHistory) {
            if (hasShareIntent) handleIncomingShareIntent(getIntent());
            handleUpdateInstallIntent(getIntent());
        }
    }

    @Override
    public void onDestroy() { unregisterNetworkCallback(); NativeNotifier.setForeground(getApplicationContext(), false); super.onDestroy(); }

    /**
     * Handles intents delivered to the running activity. setIntent is called first so later
     * getIntent calls see the new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A relaunch from history carries stale data, so nothing is processed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        // Share intents return early, so their link and install extras are not looked at.
        if (ShareFiles.isShareIntent(intent)) { handleIncomingShareIntent(intent); return; }

        // The link is chosen the same way as at launch: the notifier's extracted link first, then
        // the allow-listed data URI.
        String link = NativeNotifier.extractLink(getApplicationContext(), intent);
        if (link == null) link = sanitizeUntrustedIntentLink(intent.getDataString());

        if (link != null) {
            intent.setData(null);
            // The link is pushed only after Dart has asked for the initial link or share;
            // otherwise, or when the push throws, it is parked in initialLink, replacing any older
            // unconsumed link.
            if (engineAttached && dartDeepLinkReady && deepLinkChannel != null) {
                try { deepLinkChannel.invokeMethod("onDeepLink", link); }
                catch (Throwable ignored) { initialLink = link; }
            } else {
                initialLink = link;
            }
        }
        handleUpdateInstallIntent(intent);
    }

    /**
     * Resumes the single parked storage-permission download. The field is taken and cleared first,
     * so a duplicate result cannot act on it twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1002, the storage permission, is handled here.
        if (requestCode != 1002) return;
        PendingDownload download = pendingDownload;
        pendingDownload = null;
        if (download == null) return;

        String url = download.url; String token = download.token;
        String cachedPath = download.cachedMediaPath; String cachedPdfPath = download.cachedPdfPath;
        // An empty result array, which Android returns when the request is cancelled, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            safeReply(download.result, MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Storage permission denied.")}));
            return;
        }
        // The order of the checks below decides which job runs: a cached PDF path wins, then a
        // cached media path, then the document flag, and otherwise a media download. The first
        // three return early so only one job is queued.
        if (cachedPdfPath != null) {
            PdfCacheUtils.ioExecutor.execute(new PdfSaveTask(getApplicationContext(), cachedPdfPath, download.fileName, new PendingDownloadReply(this, download, 0), 3));
            return;
        }
        if (cachedPath != null) {
            MediaDownloadUtils.EXECUTOR.execute(new MediaSaveTask(getApplicationContext(), cachedPath, download.isVideo, download.fileName, new PendingDownloadReply(this, download, 1)));
            return;
        }
        if (download.isDocument) {
            MediaDownloadUtils.EXECUTOR.execute(new DocumentDownloadTask(getApplicationContext(), url, token, download.fileName, new PendingDownloadReply(this, download, 2)));
            return;
        }
        MediaDownloadUtils.EXECUTOR.execute(new MediaDownloadTask(getApplicationContext(), url, token, download.isVideo, download.fileName, new PendingDownloadReply(this, download, 3)));
    }

    /**
     * Lets through only links the app handles. The input is trimmed; null or empty gives null;
     * anything that fails to parse gives null.
     */
    private String sanitizeUntrustedIntentLink(String raw) {
        raw = raw != null ? StringUtils.trim(raw).toString() : null;
        if (raw == null) raw = "";
        if (raw.length() == 0) return null;
        Uri uri;
        try { uri = Uri.parse(raw); } catch (Throwable ignored) { return null; }
        // The scheme and host are lowercased with Locale.ROOT, which gives the same result on
        // every device locale.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null;
        if (scheme == null) scheme = "";
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : null;
        if (host == null) host = "";
        boolean allowed;
        if (scheme.equals("tellerio")) {
            switch (host) { case "profile": case "auth-callback": case "post": allowed = true; break; default: allowed = false; }
        } else if (scheme.equals("https") && (host.equals("learnapp.example") || host.equals("www.learnapp.example"))) {
            allowed = true;
        } else { allowed = false; }
        // The trimmed original string is returned, not the lowercased parts, so path and query
        // keep their case.
        return allowed ? raw : null;
    }

    /**
     * Collects text, subject and stream URIs from a share intent, strips the share data from the
     * intent, and hands the copying to ShareTask on the IO executor, which is given onShared.
     */
    private void handleIncomingShareIntent(Intent intent) {
        Context context = getApplicationContext();
        Callback onShared = new Callback(2, this);
        // A non-share intent still reaches the callback, with null.
        if (intent == null || !ShareFiles.isShareIntent(intent)) {
            onShared.invoke(null);
            return;
        }
        String action = intent.getAction();
        // The action defaults to empty and the MIME type is lowercased and trimmed, so the
        // comparisons below never see null.
        if (action == null) action = "";
        String type = intent.getType();
        String mimeType = StringUtils.trim((type == null ? "" : type).toLowerCase(Locale.ROOT)).toString();

        // A mutable Ref holds the text because it can be reassigned inside the clip-data loop and
        // is then handed to ShareTask as one object.
        Ref sharedText = new Ref();
        CharSequence textExtra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        sharedText.value = textExtra != null ? StringUtils.trim(textExtra.toString()).toString() : "";
        CharSequence subjectExtra = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        String subject = subjectExtra != null ? StringUtils.trim(subjectExtra.toString()).toString() : "";

        ArrayList<Uri> uris = new ArrayList<>();
        try {
            // ACTION_SEND carries at most one stream and ACTION_SEND_MULTIPLE a list; any other
            // action adds no URIs here.
            if (action.equals(Intent.ACTION_SEND)) {
                Uri stream;
                // From API 33 the typed extra lookup is used through ApiCompat, since the untyped
                // getParcelableExtra is deprecated there.
                if (Build.VERSION.SDK_INT >= 33) {
                    stream = (Uri) ApiCompat.getStreamExtra(intent);
                } else {
                    stream = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                if (stream != null) uris.add(stream);
            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> streams;
                if (Build.VERSION.SDK_INT >= 33) {
                    streams = ApiCompat.getStreamExtraList(intent);
                } else {
                    streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
                if (streams != null) uris.addAll(streams);
            }
            // Fall back to clip data when no stream extra was supplied.
            if (uris.isEmpty()) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    // For "text/plain" shares, URIs in clip items are ignored and only their text
                    // is used.
                    boolean plainText = ObjectUtils.areEqual(mimeType, "text/plain");
                    int itemCount = clipData.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item != null ? item.getUri() : null;
                        // For any other type, every item with a URI is collected.
                        if (uri != null && !plainText) {
                            uris.add(uri);
                            continue;
                        }
                        // Only the first non-empty text is kept: once sharedText has a value,
                        // later items are skipped. Example: "text/plain" with items "a" and "b"
                        // and no EXTRA_TEXT gives "a".
                        if (((CharSequence) sharedText.value).length() != 0) continue;
                        if (StringPrefixUtils.startsWith(mimeType, "text/", false)) {
                            CharSequence itemText = item != null ? item.getText() : null;
                            String text = itemText != null ? StringUtils.trim(itemText.toString()).toString() : "";
                            if (text.length() > 0) sharedText.value = text;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // The subject is used as the text only when there is no text and no URI.
        if (((CharSequence) sharedText.value).length() == 0 && uris.isEmpty() && subject.length() > 0) {
            sharedText.value = subject;
        }
        // Turning the intent into ACTION_MAIN and removing the extras means the same intent, if
        // read again through getIntent, no longer carries the share.
        intent.setAction(Intent.ACTION_MAIN);
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_SUBJECT);
        intent.removeExtra(Intent.EXTRA_STREAM);
        // The work runs on the IO executor because resolving shared URIs reads from other apps'
        // content providers.
        ShareFiles.IO_EXECUTOR.execute(new ShareTask(uris, context.getApplicationContext(), mimeType, intent, sharedText, onShared));
    }

    /**
     * Null content, or an activity going away, is ignored; until Dart is ready, or when the push
     * throws, the map is parked and replaces any earlier parked share. Returns Unit because it is
     * reached from the Kotlin-style wrapper below.
     */
    private Unit deliverSharedContent(Map content) {
        if (content == null || isDestroyed() || isFinishing()) return Unit.INSTANCE;
        if (!engineAttached || !dartDeepLinkReady || deepLinkChannel == null) { pendingSharedContent = content; return Unit.INSTANCE; }
        try { deepLinkChannel.invokeMethod("onSharedContent", content); }
        catch (Throwable ignored) { pendingSharedContent = content; }
        return Unit.INSTANCE;
    }

    /**
     * Public entry point so code outside this class can deliver finished share results.
     */
    public static Unit onSharedContentReady(MainActivity activity, Map content) {
        return activity.deliverSharedContent(content);
    }

    /**
     * The wall-clock save time is what loadPendingInstallVersion measures against its five-minute
     * expiry.
     */
    private void savePendingInstallVersion(int versionCode) {
        pendingInstallVersionCode = versionCode;
        getSharedPreferences(UPDATE_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_PENDING_INSTALL_VER, versionCode).putLong(KEY_PENDING_INSTALL_AT_MS, System.currentTimeMillis()).apply();
    }

    /**
     * Installs a downloaded update when an intent carries a positive version code and the matching
     * install token.
     */
    private void handleUpdateInstallIntent(Intent intent) {
        int versionCode = intent != null ? intent.getIntExtra("pm_install_version_code", 0) : 0;
        String token = intent != null ? intent.getStringExtra("pm_install_token") : null;
        if (versionCode <= 0) return;
        // The extras are removed before any check, so a replayed intent cannot trigger the install
        // again.
        if (intent != null) intent.removeExtra("pm_install_version_code");
        if (intent != null) intent.removeExtra("pm_install_token");

        Context context = getApplicationContext();
        token = token != null ? StringUtils.trim(token).toString() : null;
        if (token == null) token = "";
        boolean tokenValid = false;
        // Both the supplied token and the stored secret must be at least 24 characters after
        // trimming, so an empty or short secret never matches.
        if (token.length() >= 24) {
            String stored = AppHelper.getStoredSecret(context, "update_install_intent_secret", UPDATE_PREFS_NAME, "install_intent_secret");
            if (stored == null) stored = "";
            if (stored.length() >= 24) {
                // MessageDigest.isEqual compares the UTF-8 bytes in time that does not depend on
                // where they first differ.
                tokenValid = MessageDigest.isEqual(stored.getBytes(Charsets.UTF_8), token.getBytes(Charsets.UTF_8));
            }
        }
        if (!tokenValid) return;

        File apkFile = AppUpdateStore.getApkFile(context, versionCode);
        // The APK file for that version must also pass isVerifiedApk before any install is
        // attempted.
        if (!AppHelper.isVerifiedApk(context, apkFile)) return;
        boolean canInstall = true;
        if (Build.VERSION.SDK_INT >= 26) canInstall = context.getPackageManager().canRequestPackageInstalls();
        // With install permission (always before API 26) the install starts at once and any stale
        // pending entry is cleared.
        if (canInstall) {
            clearPendingInstallVersion();
            AppHelper.installDownloadedVersion(context, versionCode);
            return;
        }
        // Remember the version so the install resumes once the user grants permission.
        savePendingInstallVersion(versionCode);
        // The per-app unknown-sources settings screen exists from API 26; NEW_TASK is needed
        // because it is started from the application context.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName()));
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs the stale-download cleanup with the application context; the public wrapper below makes
     * it reachable from outside this class.
     */
    private static void cleanUpStaleDownloads(MainActivity mainActivity) {
        Context context = mainActivity.getApplicationContext();
        AppHelper.cleanupDownloads(context);
    }

    public static void runStaleDownloadCleanup(MainActivity activity) {
        cleanUpStaleDownloads(activity);
    }

    /**
     * Forwards a push wake with a partner id and a message id to Flutter; the public wrapper
     * returns Unit for Kotlin-style callers.
     */
    private static Unit forwardPushInboxWake(MainActivity activity, int partnerId, int msgId) {
        activity.notifyFlutterPushInboxWake(partnerId, msgId);
        return Unit.INSTANCE;
    }

    public static Unit notifyPushInboxWake(MainActivity activity, int partnerId, int msgId) {
        return forwardPushInboxWake(activity, partnerId, msgId);
    }

    /**
     * Posts to the main thread, then sends "onPushInboxWake" with partnerId and msgId only while
     * the engine is attached and the activity is alive.
     */
    private final void notifyFlutterPushInboxWake(final int partnerId, final int msgId) {
        runOnUiThread(() -> {
            if (engineAttached) {
                if (!isDestroyed()) {
                    if (!isFinishing()) {
                        try {
                            // The channel is read once into a local so a teardown running in
                            // between cannot null it between the check and the call.
                            MethodChannel mc = notificationChannel;
                            if (mc != null) {
                                Pair partnerIdPair = new Pair("partnerId", partnerId);
                                Pair msgIdPair = new Pair("msgId", msgId);
                                mc.invokeMethod("onPushInboxWake", MapBuilder.of(partnerIdPair, msgIdPair));
                            }
                        } catch (Throwable unused) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Each of these completion routes for a resumed download answers the Result stored in the
     * PendingDownload through safeReply, so a detached engine drops the answer.
     */
    private static Unit replyPendingPdfSave(MainActivity activity, PendingDownload download, Map result) {
        activity.safeReply(download.result, result);
        return Unit.INSTANCE;
    }

    private static Unit replyPendingMediaSave(MainActivity activity, PendingDownload download, Map result) {
        activity.safeReply(download.result, result);
        return Unit.INSTANCE;
    }

    private static Unit replyPendingDocumentDownload(MainActivity activity, PendingDownload download, Map result) {
        activity.safeReply(download.result, result);
        return Unit.INSTANCE;
    }

    private static Unit replyPendingMediaDownload(MainActivity activity, PendingDownload download, Map result) {
        activity.safeReply(download.result, result);
        return Unit.INSTANCE;
    }

    /**
     * Public entry points matching the four kinds of resumed job queued in
     * onRequestPermissionsResult.
     */
    public static Unit onPendingPdfSaveResult(MainActivity activity, PendingDownload download, Map result) {
        return replyPendingPdfSave(activity, download, result);
    }

    public static Unit onPendingMediaSaveResult(MainActivity activity, PendingDownload download, Map result) {
        return replyPendingMediaSave(activity, download, result);
    }

    public static Unit onPendingDocumentDownloadResult(MainActivity activity, PendingDownload download, Map result) {
        return replyPendingDocumentDownload(activity, download, result);
    }

    public static Unit onPendingMediaDownloadResult(MainActivity activity, PendingDownload download, Map result) {
        return replyPendingMediaDownload(activity, download, result);
    }

    /**
     * Clears native user caches off the main thread; ClearCachesTask is given the context, this
     * activity and the reply.
     */
    private void clearAllNativeUserCaches(MethodChannel.Result reply) {
        Context context = getApplicationContext();
        // Queued on the single start-up thread, so it runs after any start-up work submitted
        // before it.
        startupExecutor.execute(new ClearCachesTask(context, this, reply, 10));
    }

    public static void runClearUserCaches(Context context, MainActivity activity, MethodChannel.Result reply) {
        clearUserCachesAsync(context, activity, reply);
    }

    /**
     * Clears the PDF cache, the incoming-share folder and the notification state, then posts back
     * to the main thread to answer.
     */
    private static void clearUserCachesAsync(Context context, MainActivity activity, MethodChannel.Result reply) {
        try {
            PdfCacheUtils.clearCache(context);
            try {
                File shareDir = new File(context.getCacheDir(), "incoming_share");
                // Deleting the share folder has its own catch, so a failure there still lets the
                // notification state be cleared; a failure in clearCache skips the remaining
                // steps.
                if (shareDir.exists()) { FileUtils.deleteRecursively(shareDir); }
            } catch (Throwable ignored) {}
            NativeNotifier.clearNotificationState(context);
        } catch (Throwable ignored) {}
        // The reply is always posted, whatever failed above.
        activity.runOnUiThread(new ResultMessage(14, activity, reply));
    }

    /**
     * Always answers true through safeReply, regardless of which clearing steps failed.
     */
    private static void replyClearCachesDone(MainActivity activity, MethodChannel.Result reply) {
        activity.safeReply(reply, Boolean.TRUE);
    }

    public static void onUserCachesCleared(MainActivity activity, MethodChannel.Result reply) {
        replyClearCachesDone(activity, reply);
    }

    /**
     * Deep-link channel calls: the two getters mark Dart as ready and hand over parked data once;
     * shareText opens the system share sheet.
     */
    private static void handleDeepLinkCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                // After this call, new shares are pushed instead of parked. Example: one share
                // parked, so the first call returns its map and a second call returns null.
                case "getInitialSharedContent": {
                    mainActivity.dartDeepLinkReady = true;
                    Map<String, ? extends Object> content = mainActivity.pendingSharedContent;
                    mainActivity.pendingSharedContent = null;
                    // Replied directly rather than through safeReply, because the call arrives on
                    // the main thread while the channel is live.
                    reply.success(content);
                    return;
                }
                case "getInitialLink": {
                    mainActivity.dartDeepLinkReady = true;
                    String link = mainActivity.initialLink;
                    mainActivity.initialLink = null;
                    reply.success(link);
                    return;
                }
                // Empty text gives false and opens nothing; the subject is added only when
                // non-empty, and the chooser title defaults to "Share".
                case "shareText": {
                    String textArg = call.argument("text");
                    String text = StringUtils.trim(textArg == null ? "" : textArg).toString();
                    String subjectArg = call.argument("subject");
                    String subject = StringUtils.trim(subjectArg != null ? subjectArg : "").toString();
                    String titleArg = call.argument("chooserTitle");
                    String chooserTitle = StringUtils.trim(titleArg == null ? "Share" : titleArg).toString();
                    if (text.length() == 0) {
                        reply.success(Boolean.FALSE);
                        return;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        if (subject.length() > 0) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                        // Started from the activity itself, so no new-task flag is needed; true
                        // means the chooser was launched, and any failure gives false.
                        mainActivity.startActivity(Intent.createChooser(intent, chooserTitle));
                        reply.success(Boolean.TRUE);
                    } catch (Throwable ignored) {
                        reply.success(Boolean.FALSE);
                    }
                    return;
                }
                default:
                    break;
            }
        }
        reply.notImplemented();
    }

    public static void dispatchDeepLinkCall(MainActivity activity, MethodCall call, MethodChannel.Result reply) {
        handleDeepLinkCall(activity, call, reply);
    }

    /**
     * Secret-store calls; every key is trimmed, and an empty key is rejected before any storage
     * access.
     */
    private static void handleSecureStoreCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                // Removes the key from the "pm_secure_prefs" file while holding AppHelper.lock,
                // the lock that syncNativeState also takes when it removes its token; answers true
                // when the edit was queued.
                case "remove": {
                    String keyArg = call.argument("key");
                    String key = StringUtils.trim(keyArg == null ? "" : keyArg).toString();
                    if (key.length() == 0) {
                        reply.success(Boolean.FALSE);
                        return;
                    }
                    Context context = mainActivity.getApplicationContext();
                    boolean removed = false;
                    String k = StringUtils.trim(key).toString();
                    if (k.length() != 0) {
                        synchronized (AppHelper.lock) {
                            try {
                                SharedPreferences preferences = context.getSharedPreferences("pm_secure_prefs", Context.MODE_PRIVATE);
                                preferences.edit().remove(k).apply();
                                removed = true;
                            } catch (Throwable ignored) {}
                        }
                    }
                    reply.success(removed);
                    return;
                }
                // An empty key answers null; otherwise the value comes from AppHelper.readSecret.
                case "get": {
                    String keyArg = call.argument("key");
                    String key = StringUtils.trim(keyArg == null ? "" : keyArg).toString();
                    if (key.length() == 0) {
                        reply.success(null);
                        return;
                    }
                    Context context = mainActivity.getApplicationContext();
                    reply.success(AppHelper.readSecret(context, key));
                    return;
                }
                // An empty key answers false; a null value is passed to storeSecret as it is, and
                // its result is returned.
                case "set": {
                    String keyArg = call.argument("key");
                    String key = StringUtils.trim(keyArg == null ? "" : keyArg).toString();
                    String value = call.argument("value");
                    if (key.length() == 0) {
                        reply.success(Boolean.FALSE);
                        return;
                    }
                    Context context = mainActivity.getApplicationContext();
                    reply.success(AppHelper.storeSecret(context, key, value));
                    return;
                }
                // Shares the cache-clearing path with the notification channel's call of the same
                // name.
                case "clearUserCaches":
                    mainActivity.clearAllNativeUserCaches(reply);
                    return;
                default:
                    break;
            }
        }
        reply.notImplemented();
    }

    public static void dispatchSecureStoreCall(MainActivity activity, MethodCall call, MethodChannel.Result reply) {
        handleSecureStoreCall(activity, call, reply);
    }

    /**
     * In-app update calls: they report on, start, pause and cancel the background APK download,
     * and install the result.
     */
    private static void handleAppUpdateCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                // Below API 26 there is no per-app install permission, so true is returned.
                case "canInstallPackages": {
                    Context context = mainActivity.getApplicationContext();
                    reply.success(Build.VERSION.SDK_INT >= 26
                            ? context.getPackageManager().canRequestPackageInstalls() : true);
                    return;
                }
                // Builds a status map for one version; a missing or zero versionCode means the
                // version the download service is working on now.
                case "getDownloadStatus": {
                    Integer versionArg = call.argument("versionCode");
                    int versionCode = versionArg != null ? versionArg : 0;
                    Context context = mainActivity.getApplicationContext();
                    Long zero = 0L;
                    Object installedArg = AppHelper.versionInfo(context).get("versionCode");
                    Integer installed = installedArg instanceof Integer ? (Integer) installedArg : null;
                    int installedVersionCode = installed != null ? installed : 0;
                    SharedPreferences prefs = context.getSharedPreferences("pm_app_update_dl", Context.MODE_PRIVATE);
                    // If the service has no current version either, versionCode stays 0 and only
                    // the last fallback applies, which reports "error" when the service holds an
                    // error message and otherwise "idle".
                    if (versionCode <= 0) {
                        versionCode = AppUpdateDownloadService.currentVersionCode;
                    }
                    Map status;
                    // Checks run in a fixed order: a version already installed (installed 40,
                    // asked 40) gives "idle"; a service actively working on this version gives its
                    // live figures, with canResume true once any bytes have arrived.
                    if (versionCode > 0 && installedVersionCode > 0 && versionCode <= installedVersionCode) {
                        status = MapBuilder.of(new Pair[]{new Pair("status", "idle"), new Pair("versionCode", versionCode), new Pair("versionName", ""), new Pair("receivedBytes", zero), new Pair("totalBytes", zero), new Pair("speedBps", zero), new Pair("filePath", ""), new Pair("error", ""), new Pair("canResume", Boolean.FALSE)});
                    } else if (versionCode > 0 && AppUpdateDownloadService.currentVersionCode == versionCode
                            && (ObjectUtils.areEqual(AppUpdateDownloadService.currentStatus, "starting")
                            || ObjectUtils.areEqual(AppUpdateDownloadService.currentStatus, "downloading")
                            || ObjectUtils.areEqual(AppUpdateDownloadService.currentStatus, "waiting_network")
                            || ObjectUtils.areEqual(AppUpdateDownloadService.currentStatus, "assembling"))) {
                        status = MapBuilder.of(new Pair[]{new Pair("status", AppUpdateDownloadService.currentStatus), new Pair("versionCode", AppUpdateDownloadService.currentVersionCode), new Pair("versionName", AppUpdateDownloadService.currentVersionName), new Pair("receivedBytes", AppUpdateDownloadService.currentReceivedBytes), new Pair("totalBytes", AppUpdateDownloadService.currentTotalBytes), new Pair("speedBps", AppUpdateDownloadService.currentSpeedBps), new Pair("filePath", AppUpdateDownloadService.currentFilePath), new Pair("error", AppUpdateDownloadService.currentError), new Pair("canResume", AppUpdateDownloadService.currentReceivedBytes > 0L)});
                    } else {
                        // Otherwise the file on disk decides: a complete file that passes every
                        // check gives "completed", and one that fails any check is deleted so it
                        // cannot be installed.
                        if (versionCode > 0) {
                            File apkFile = AppUpdateStore.getApkFile(context, versionCode);
                            long totalBytes = prefs.getLong("total_" + versionCode, 0L);
                            String expectedSha = prefs.getString("sha256_" + versionCode, "");
                            if (expectedSha == null) expectedSha = "";
                            if (apkFile.exists()) {
                                // A stored total of 0 or less skips the size check; the SHA-256
                                // and APK checks always run. Example: total 5000000 and a file of
                                // 4999000 bytes fails and is deleted.
                                boolean verified = AppUpdateStore.isNonEmptyFile(apkFile)
                                        && (totalBytes <= 0L || apkFile.length() == totalBytes)
                                        && AppUpdateStore.matchesSha256(apkFile, expectedSha)
                                        && AppHelper.isVerifiedApk(context, apkFile);
                                if (verified) {
                                    String tag = prefs.getString("verName_" + versionCode, AppUpdateDownloadService.currentVersionName);
                                    if (tag == null) tag = "";
                                    reply.success(MapBuilder.of(new Pair[]{new Pair("status", "completed"), new Pair("versionCode", versionCode), new Pair("versionName", tag), new Pair("receivedBytes", apkFile.length()), new Pair("totalBytes", apkFile.length()), new Pair("speedBps", zero), new Pair("filePath", apkFile.getAbsolutePath()), new Pair("error", ""), new Pair("canResume", Boolean.FALSE)}));
                                    return;
                                }
                                apkFile.delete();
                            }
                            // A partial download gives "paused" with canResume true; the error is
                            // shown only when it belongs to this version.
                            long partialBytes = AppUpdateStore.getPartialBytes(context, versionCode);
                            if (partialBytes > 0L) {
                                String error = AppUpdateDownloadService.currentVersionCode == versionCode
                                        ? AppUpdateDownloadService.currentError : "";
                                String tag = prefs.getString("verName_" + versionCode, AppUpdateDownloadService.currentVersionName);
                                if (tag == null) tag = "";
                                reply.success(MapBuilder.of(new Pair[]{new Pair("status", "paused"), new Pair("versionCode", versionCode), new Pair("versionName", tag), new Pair("receivedBytes", partialBytes), new Pair("totalBytes", totalBytes), new Pair("speedBps", zero), new Pair("filePath", ""), new Pair("error", error), new Pair("canResume", Boolean.TRUE)}));
                                return;
                            }
                        }
                        // The last fallback: "error" if the service holds an error for this
                        // version, otherwise "idle", with all byte counts zero.
                        String statusName = AppUpdateDownloadService.currentVersionCode == versionCode
                                && AppUpdateDownloadService.currentError.length() > 0 ? "error" : "idle";
                        String error = AppUpdateDownloadService.currentVersionCode == versionCode
                                ? AppUpdateDownloadService.currentError : "";
                        status = MapBuilder.of(new Pair[]{new Pair("status", statusName), new Pair("versionCode", versionCode), new Pair("versionName", AppUpdateDownloadService.currentVersionName), new Pair("receivedBytes", zero), new Pair("totalBytes", zero), new Pair("speedBps", zero), new Pair("filePath", ""), new Pair("error", error), new Pair("canResume", Boolean.FALSE)});
                    }
                    reply.success(status);
                    return;
                }
                // Answers whether the pause request reached startService without throwing, not
                // whether the download actually paused.
                case "pauseBackgroundDownload": {
                    Context context = mainActivity.getApplicationContext();
                    boolean started = false;
                    try {
                        Intent intent = new Intent(context, AppUpdateDownloadService.class);
                        intent.setAction("com.tellerio.app.ACTION_UPDATE_PAUSE");
                        context.startService(intent);
                        started = true;
                    } catch (Throwable ignored) {}
                    reply.success(started);
                    return;
                }
                // A missing versionCode is sent as 0.
                case "cancelBackgroundDownload": {
                    Integer versionArg = call.argument("versionCode");
                    int versionCode = versionArg != null ? versionArg : 0;
                    Context context = mainActivity.getApplicationContext();
                    boolean started = false;
                    try {
                        Intent intent = new Intent(context, AppUpdateDownloadService.class);
                        intent.setAction("com.tellerio.app.ACTION_UPDATE_CANCEL");
                        intent.putExtra("version_code", versionCode);
                        context.startService(intent);
                        started = true;
                    } catch (Throwable ignored) {
                        // If the service cannot be started, the files for that version are deleted
                        // directly instead.
                        AppUpdateStore.clearUpdateDownloadFiles(context, versionCode);
                    }
                    reply.success(started);
                    return;
                }
                // A URL and a positive versionCode are required; the version name defaults to
                // "1.0.0" and the hash to empty.
                case "startBackgroundDownload": {
                    String urlArg = call.argument("url");
                    String url = StringUtils.trim(urlArg == null ? "" : urlArg).toString();
                    Integer versionArg = call.argument("versionCode");
                    int versionCode = versionArg != null ? versionArg : 0;
                    String nameArg = call.argument("versionName");
                    String versionName = StringUtils.trim(nameArg == null ? "1.0.0" : nameArg).toString();
                    String shaArg = call.argument("apkSha256");
                    String apkSha256 = StringUtils.trim(shaArg != null ? shaArg : "").toString();
                    if (url.length() == 0 || versionCode <= 0) {
                        reply.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Missing update download parameters.")}));
                        return;
                    }
                    // The notification permission is requested before the service starts.
                    mainActivity.requestPostNotificationsPermission();
                    Context context = mainActivity.getApplicationContext();
                    Map result;
                    try {
                        AppUpdateStore.saveDownloadMeta(context, url, versionCode, versionName);
                        Intent intent = new Intent(context, AppUpdateDownloadService.class);
                        intent.setAction("com.tellerio.app.ACTION_UPDATE_START");
                        intent.putExtra("url", url);
                        intent.putExtra("version_code", versionCode);
                        intent.putExtra("version_name", versionName);
                        intent.putExtra("apk_sha256", apkSha256);
                        // From API 26 the start goes through ServiceStarter; older versions call
                        // startService directly.
                        if (Build.VERSION.SDK_INT >= 26) {
                            ServiceStarter.start(context, intent);
                        } else {
                            context.startService(intent);
                        }
                        result = Collections.singletonMap("ok", Boolean.TRUE);
                    } catch (Throwable t) {
                        String message = t.getMessage();
                        // If the service already reports "starting" for this version, the failure
                        // is written into its status as "error", so getDownloadStatus does not
                        // keep reporting it as starting.
                        if (AppUpdateDownloadService.currentVersionCode == versionCode
                                && ObjectUtils.areEqual(AppUpdateDownloadService.currentStatus, "starting")) {
                            AppUpdateDownloadService.currentStatus = "error";
                            AppUpdateDownloadService.currentError = message == null
                                    ? "Failed to start background download." : message;
                            AppUpdateDownloadService.currentSpeedBps = 0L;
                        }
                        result = MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", t.getMessage() != null ? t.getMessage() : "Failed to start background download.")});
                    }
                    reply.success(result);
                    return;
                }
                // An empty path gives an error map; otherwise AppHelper.installApk's result is
                // returned as it is.
                case "installApk": {
                    String pathArg = call.argument("filePath");
                    String filePath = StringUtils.trim(pathArg != null ? pathArg : "").toString();
                    if (filePath.length() == 0) {
                        reply.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Missing APK path.")}));
                        return;
                    }
                    Context context = mainActivity.getApplicationContext();
                    reply.success(AppHelper.installApk(context, filePath));
                    return;
                }
                case "getAppVersion": {
                    Context context = mainActivity.getApplicationContext();
                    reply.success(AppHelper.versionInfo(context));
                    return;
                }
                // Below API 26 nothing is opened, but opened is still set to true.
                case "openInstallPermissionSettings": {
                    Context context = mainActivity.getApplicationContext();
                    boolean opened = false;
                    try {
                        if (Build.VERSION.SDK_INT >= 26) {
                            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + context.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        opened = true;
                    } catch (Throwable ignored) {}
                    reply.success(opened);
                    return;
                }
                default:
                    break;
            }
        }
        reply.notImplemented();
    }

    public static void dispatchAppUpdateCall(MainActivity activity, MethodCall call, MethodChannel.Result reply) {
        handleAppUpdateCall(activity, call, reply);
    }

    /**
     * PDF viewer calls: download and cache, save to Downloads, close, and render one page; the
     * results come back through ReplyCallback and safeReply.
     */
    private static void handlePdfViewerCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                // The arguments are passed on without checks here; a missing noteId or userId
                // becomes 0.
                case "preparePdf": {
                    String urlArg = call.argument("url");
                    String url = StringUtils.trim(urlArg == null ? "" : urlArg).toString();
                    String tokenArg = call.argument("token");
                    String token = StringUtils.trim(tokenArg != null ? tokenArg : "").toString();
                    Integer integer = call.argument("noteId");
                    int noteId = integer != null ? integer : 0;
                    integer = call.argument("userId");
                    int userId = integer != null ? integer : 0;
                    PdfCacheUtils.ioExecutor.execute(new PdfDownloadTask(mainActivity.getApplicationContext(), url, token, noteId, userId, new ReplyCallback(mainActivity, reply, 0)));
                    return;
                }
                case "saveCachedPdfToDownloads": {
                    String pathArg = call.argument("filePath");
                    String filePath = StringUtils.trim(pathArg != null ? pathArg : "").toString();
                    String fileName = call.argument("fileName");
                    if (filePath.length() == 0) {
                        reply.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "PDF file path is missing.")}));
                        return;
                    }
                    // Below API 29, writing to shared storage needs the storage permission, so the
                    // call is parked and answered from onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT < 29
                            && mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // A download already waiting is answered directly with "Download
                        // superseded." before this one replaces it.
                        PendingDownload download = mainActivity.pendingDownload;
                        if (download != null) {
                            download.result.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Download superseded.")}));
                        }
                        // The cached path goes into the PDF slot of PendingDownload, which
                        // onRequestPermissionsResult checks first.
                        mainActivity.pendingDownload = new PendingDownload("", "", false, fileName, reply, filePath, null, 128);
                        mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                        return;
                    }
                    PdfCacheUtils.ioExecutor.execute(new PdfSaveTask(mainActivity.getApplicationContext(), filePath, fileName, new ReplyCallback(mainActivity, reply, 2), 3));
                    return;
                }
                case "closePdf": {
                    String filePath = call.argument("filePath");
                    PdfCacheUtils.cleanupExecutor.execute(new DispatchRunnable(18, filePath));
                    // Answers true at once; the close itself runs later on the cleanup executor.
                    reply.success(Boolean.TRUE);
                    return;
                }
                // The page index defaults to 0 and the width to 1080 px; rendering shares the
                // executor used by closePdf and engine cleanup.
                case "renderPage": {
                    String pathArg = call.argument("filePath");
                    String filePath = StringUtils.trim(pathArg != null ? pathArg : "").toString();
                    Integer integer = call.argument("pageIndex");
                    int pageIndex = integer != null ? integer : 0;
                    integer = call.argument("widthPx");
                    int widthPx = integer != null ? integer : 1080;
                    PdfCacheUtils.cleanupExecutor.execute(new PdfPageRenderTask(mainActivity.getApplicationContext(), filePath, pageIndex, widthPx, new ReplyCallback(mainActivity, reply, 1)));
                    return;
                }
                default:
                    break;
            }
        }
        reply.notImplemented();
    }

    public static void dispatchPdfViewerCall(MainActivity activity, MethodCall call, MethodChannel.Result reply) {
        handlePdfViewerCall(activity, call, reply);
    }

    /**
     * Each PDF completion answers its own Result through safeReply, so a detached engine drops it.
     */
    private static Unit replyPdfPrepareResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        activity.safeReply(reply, result);
        return Unit.INSTANCE;
    }

    private static Unit replyPdfRenderResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        activity.safeReply(reply, result);
        return Unit.INSTANCE;
    }

    private static Unit replyPdfSaveResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        activity.safeReply(reply, result);
        return Unit.INSTANCE;
    }

    /**
     * Public entry points for the three PDF completions.
     */
    public static Unit onPdfPrepareResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        return replyPdfPrepareResult(activity, reply, result);
    }

    public static Unit onPdfRenderResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        return replyPdfRenderResult(activity, reply, result);
    }

    public static Unit onPdfSaveResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        return replyPdfSaveResult(activity, reply, result);
    }

    /**
     * Media calls: save cached media to the gallery, download a document, download media; below
     * API 29 each one uses the same park-and-ask pattern for the storage permission.
     */
    private static void handleMediaDownloadCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                // An empty path gives an error; isVideo defaults to false when absent.
                case "saveCachedMediaToGallery": {
                    String pathArg = call.argument("filePath");
                    String filePath = StringUtils.trim(pathArg != null ? pathArg : "").toString();
                    Boolean isVideoArg = call.argument("isVideo");
                    boolean isVideo = isVideoArg != null ? isVideoArg.booleanValue() : false;
                    String fileName = call.argument("fileName");
                    if (filePath.length() == 0) {
                        reply.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Missing cached media path.")}));
                        return;
                    }
                    // The cached path goes into the media slot, so onRequestPermissionsResult
                    // later queues a MediaSaveTask.
                    if (Build.VERSION.SDK_INT < 29 && mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        PendingDownload previous = mainActivity.pendingDownload;
                        if (previous != null) previous.result.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Download superseded.")}));
                        // The replaced download, if any, was answered with "Download superseded."
                        // just above.
                        mainActivity.pendingDownload = new PendingDownload("", "", isVideo, fileName, reply, null, filePath, 96);
                        mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                        return;
                    }
                    MediaDownloadUtils.EXECUTOR.execute(new MediaSaveTask(mainActivity.getApplicationContext(), filePath, isVideo, fileName, new ReplyCallback(mainActivity, reply, 5)));
                    return;
                }
                // An empty URL gives an error; the parked entry has no cached paths, and its
                // document flag selects DocumentDownloadTask on resume.
                case "downloadDocument": {
                    String urlArg = call.argument("url");
                    String url = StringUtils.trim(urlArg == null ? "" : urlArg).toString();
                    String tokenArg = call.argument("token");
                    String token = StringUtils.trim(tokenArg != null ? tokenArg : "").toString();
                    String fileName = call.argument("fileName");
                    if (url.length() == 0) {
                        reply.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Missing document URL.")}));
                        return;
                    }
                    if (Build.VERSION.SDK_INT < 29 && mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        PendingDownload previous = mainActivity.pendingDownload;
                        if (previous != null) previous.result.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Download superseded.")}));
                        mainActivity.pendingDownload = new PendingDownload(url, token, false, fileName, reply, null, null, 192);
                        mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                        return;
                    }
                    MediaDownloadUtils.EXECUTOR.execute(new DocumentDownloadTask(mainActivity.getApplicationContext(), url, token, fileName, new ReplyCallback(mainActivity, reply, 4)));
                    return;
                }
                // Falls through to MediaDownloadTask, which is also the last case in
                // onRequestPermissionsResult.
                case "downloadMedia": {
                    String urlArg = call.argument("url");
                    String url = StringUtils.trim(urlArg == null ? "" : urlArg).toString();
                    String tokenArg = call.argument("token");
                    String token = StringUtils.trim(tokenArg != null ? tokenArg : "").toString();
                    Boolean isVideoArg = call.argument("isVideo");
                    boolean isVideo = isVideoArg != null ? isVideoArg.booleanValue() : false;
                    String fileName = call.argument("fileName");
                    if (url.length() == 0) {
                        reply.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Missing download URL.")}));
                        return;
                    }
                    if (Build.VERSION.SDK_INT < 29 && mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        PendingDownload previous = mainActivity.pendingDownload;
                        if (previous != null) previous.result.success(MapBuilder.of(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("message", "Download superseded.")}));
                        mainActivity.pendingDownload = new PendingDownload(url, token, isVideo, fileName, reply, null, null, 224);
                        mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                        return;
                    }
                    MediaDownloadUtils.EXECUTOR.execute(new MediaDownloadTask(mainActivity.getApplicationContext(), url, token, isVideo, fileName, new ReplyCallback(mainActivity, reply, 3)));
                    return;
                }
                default:
                    break;
            }
        }
        reply.notImplemented();
    }

    public static void dispatchMediaDownloadCall(MainActivity activity, MethodCall call, MethodChannel.Result reply) {
        handleMediaDownloadCall(activity, call, reply);
    }

    /**
     * Each of these answers its own Result through safeReply; the public wrappers below expose
     * them for media completions.
     */
    private static Unit replyMediaDownloadResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        activity.safeReply(reply, result);
        return Unit.INSTANCE;
    }

    private static Unit replyDocumentDownloadResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        activity.safeReply(reply, result);
        return Unit.INSTANCE;
    }

    private static Unit replyMediaSaveResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        activity.safeReply(reply, result);
        return Unit.INSTANCE;
    }

    public static Unit onMediaDownloadResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        return replyMediaDownloadResult(activity, reply, result);
    }

    public static Unit onDocumentDownloadResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        return replyDocumentDownloadResult(activity, reply, result);
    }

    public static Unit onMediaSaveResult(MainActivity activity, MethodChannel.Result reply, Map result) {
        return replyMediaSaveResult(activity, reply, result);
    }

    /**
     * Notification-channel calls: keep the native notifier in step with the Dart session, and
     * expose token, permission, sound and inbox-notification helpers.
     */
    private static void handleNotificationChannelCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        String notifMethod = call.method;
        if (notifMethod != null) {
            switch (notifMethod) {
                // Stores the session for the native notifier: the auth token in the secret store,
                // base URL, user id, active chat partner and the baseline of already-notified
                // message ids.
                case "syncNativeState": {
                    String tk = call.argument("token");
                    if (tk == null) tk = "";
                    String u = call.argument("baseUrl");
                    if (u == null) u = "https://learnapp.example";
                    Integer userIdArg = call.argument("userId");
                    int userId = userIdArg != null ? userIdArg : 0;
                    Integer lastIdArg = call.argument("lastNotifiedId");
                    // -1 means no baseline was supplied; the baseline keys below are touched only
                    // when lastId is 0 or more.
                    int lastId = lastIdArg != null ? lastIdArg : -1;
                    Integer partnerIdArg = call.argument("activePartnerId");
                    int partnerId = partnerIdArg != null ? partnerIdArg : 0;
                    call.argument("appInForeground");
                    Boolean authenticatedArg = call.argument("authenticated");
                    // When "authenticated" is absent, a non-empty token counts as signed in.
                    boolean authenticated = authenticatedArg != null ? authenticatedArg : (tk.length() > 0);
                    Context context = mainActivity.getApplicationContext();
                    SharedPreferences prefs = context.getSharedPreferences("pm_native_notify", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    String normalizedTk = StringUtils.trim(tk).toString();
                    // The plain-preference "token" entry is always removed; the token is kept only
                    // in the secret store.
                    editor.remove("token");
                    // Signed in with a non-empty token stores it; otherwise the stored token is
                    // removed under AppHelper.lock, the same lock the secure-store remove uses.
                    if (authenticated && normalizedTk.length() != 0) {
                        AppHelper.storeSecret(context, "native_notify_token", normalizedTk);
                    } else {
                        String k = StringUtils.trim("native_notify_token").toString();
                        if (k.length() != 0) {
                            synchronized (AppHelper.lock) {
                                try {
                                    SharedPreferences sp = context.getSharedPreferences("pm_secure_prefs", Context.MODE_PRIVATE);
                                    sp.edit().remove(k).apply();
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                    editor.putString("baseUrl", StringUtils.trim(u).toString().length() > 0 ? StringUtils.trim(u).toString() : "https://learnapp.example");
                    // Signing out resets local notifier state, drops the user id and every
                    // baseline key, clears the active partner and refreshes the notification
                    // state.
                    if (!authenticated) {
                        synchronized (NativeNotifier.PREFS_LOCK) {
                            NativeNotifier.resetLocalState(context, prefs, editor);
                        }
                        synchronized (NativeNotifier.STATE_LOCK) {
                            editor.remove("userId");
                            editor.remove("notified_msg_ids_csv");
                            editor.remove("last_notified_id_global");
                            editor.remove("has_baseline_global");
                            editor.putInt("activePartnerId", 0);
                            editor.apply();
                        }
                        NativeNotifier.refreshNotificationState(context);
                    } else {
                        // A user change is detected only when both the stored and the new user id
                        // are positive and differ; a first sign-in (stored 0) is not a change.
                        boolean userChanged = false;
                        int prevUserId = prefs.getInt("userId", 0);
                        if (prevUserId > 0 && userId > 0 && prevUserId != userId) {
                            userChanged = true;
                        }
                        if (userChanged) {
                            synchronized (NativeNotifier.PREFS_LOCK) {
                                NativeNotifier.resetLocalState(context, prefs, editor);
                            }
                        }
                        if (userId > 0) editor.putInt("userId", userId);
                        editor.putInt("activePartnerId", partnerId);
                        synchronized (NativeNotifier.STATE_LOCK) {
                            if (userChanged) {
                                editor.remove("notified_msg_ids_csv");
                                editor.remove("last_notified_id_global");
                                editor.remove("has_baseline_global");
                            }
                            // Baselines only move forward. Example: global 120 and lastId 100
                            // leaves 120, while lastId 150 writes 150; after a user change the
                            // previous value counts as 0, so any positive lastId is written.
                            if (lastId >= 0) {
                                editor.putBoolean("has_baseline_global", true);
                                int prevGlobal = userChanged ? 0 : prefs.getInt("last_notified_id_global", 0);
                                if (lastId > prevGlobal) {
                                    editor.putInt("last_notified_id_global", lastId);
                                }
                                // The per-user baseline uses keys suffixed with the user id and
                                // follows the same only-increase rule.
                                if (userId > 0) {
                                    editor.putBoolean("has_baseline_" + userId, true);
                                    int prevUser = prefs.getInt("last_notified_id_" + userId, 0);
                                    if (lastId > prevUser) {
                                        editor.putInt("last_notified_id_" + userId, lastId);
                                    }
                                }
                            }
                            // Applied while STATE_LOCK is held, so the baseline edits are
                            // committed together.
                            editor.apply();
                        }
                    }
                    reply.success(Boolean.TRUE);
                    return;
                }
                // Always answers true; whether the permission was granted is not reported.
                case "requestPermission": {
                    mainActivity.requestPostNotificationsPermission();
                    reply.success(Boolean.TRUE);
                    return;
                }
                // The token is fetched asynchronously and answered in handleFcmTokenTask.
                case "getFcmToken": {
                    try {
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TaskCompleteListener(14, mainActivity, reply));
                        return;
                    } catch (Throwable ignored) {
                        // If FirebaseMessaging throws before the task exists, the last stored
                        // token is returned instead.
                        String cachedToken = FcmTokenStore.getStoredToken(mainActivity.getApplicationContext());
                        mainActivity.safeReply(reply, cachedToken);
                        return;
                    }
                }
                case "clearUserCaches": {
                    mainActivity.clearAllNativeUserCaches(reply);
                    return;
                }
                case "cancelInboxNotification": {
                    Integer partnerIdArg = call.argument("partnerId");
                    int partnerId = partnerIdArg != null ? partnerIdArg : 0;
                    NativeNotifier.cancelInboxNotification(mainActivity.getApplicationContext(), partnerId);
                    reply.success(Boolean.TRUE);
                    return;
                }
                // Returns the larger of the current user's baseline and the global one. Example:
                // user 7 at 130 and global 150 gives 150; with no stored user, only the global
                // value counts.
                case "getLastNotifiedId": {
                    SharedPreferences prefs = mainActivity.getApplicationContext().getSharedPreferences("pm_native_notify", Context.MODE_PRIVATE);
                    int userId = prefs.getInt("userId", 0);
                    int lastForUser = userId > 0 ? prefs.getInt("last_notified_id_" + userId, 0) : 0;
                    reply.success(Math.max(lastForUser, prefs.getInt("last_notified_id_global", 0)));
                    return;
                }
                // Sound playback runs on the notifier's sound executor; the reply is true as soon
                // as it is queued.
                case "playNotificationSound": {
                    NativeNotifier.SOUND_EXECUTOR.execute(new BackgroundTask(mainActivity.getApplicationContext(), 0));
                    reply.success(Boolean.TRUE);
                    return;
                }
                // Missing fields take defaults: "New Message" as sender, empty avatar, a default
                // text, and false for isRequest.
                case "showInboxNotification": {
                    Integer idArg = call.argument("id");
                    // The millisecond clock modulo Integer.MAX_VALUE always fits in a non-negative
                    // int, from 0 to 2147483646.
                    int id = idArg != null ? idArg : (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                    Integer partnerIdArg = call.argument("partnerId");
                    int partnerId = partnerIdArg != null ? partnerIdArg : 0;
                    String senderArg = call.argument("senderName");
                    String sender = senderArg != null ? senderArg : "New Message";
                    String avatarArg = call.argument("senderAvatar");
                    String avatar = avatarArg != null ? avatarArg : "";
                    String messageArg = call.argument("message");
                    String message = messageArg != null ? messageArg : "You received a new message.";
                    Boolean isRequestArg = call.argument("isRequest");
                    boolean isRequest = isRequestArg != null ? isRequestArg : false;
                    NativeNotifier.showInboxNotification(mainActivity.getApplicationContext(), id, partnerId, sender, avatar, message, isRequest);
                    reply.success(Boolean.TRUE);
                    return;
                }
                default:
                    break;
            }
        }
        reply.notImplemented();
    }

    public static void dispatchNotificationCall(MainActivity activity, MethodCall call, MethodChannel.Result reply) {
        handleNotificationChannelCall(activity, call, reply);
    }

    /**
     * Returns the new token and stores it when it is non-blank; a failed task gives null.
     */
    private static void handleFcmTokenTask(MainActivity activity, MethodChannel.Result reply, Task task) {
        String token = null;
        // A successful but blank token is neither stored nor replaced by the stored token, so it
        // is returned as it is.
        if (task.isSuccessful()) { token = (String) task.getResult(); }
        if (token != null) {
            if (!StringUtils.isBlank(token)) {
                FcmTokenStore.storeToken(activity.getApplicationContext(), token);
            }
        }

        // Fall back to the last stored token.
        if (token == null) {
            // Only a null token falls back to storage; the reply still goes through safeReply, so
            // it is dropped after engine teardown.
            token = FcmTokenStore.getStoredToken(activity.getApplicationContext());
        }

        activity.safeReply(reply, token);
    }

    /**
     * Public entry point for the task-completion listener created in getFcmToken.
     */
    public static void onFcmTokenTask(MainActivity activity, MethodChannel.Result reply, Task task) {
        handleFcmTokenTask(activity, reply, task);
    }
}
