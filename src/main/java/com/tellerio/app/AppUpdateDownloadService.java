package com.tellerio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import unnamed.AppHelper;
import unnamed.AppUpdateStore;
import unnamed.DeferredCall;

/**
 * Downloads an update APK in the background, resumably, into cacheDir/apk_updates. The download
 * runs as {@code tellerio_v<code>.apk.part} and becomes {@code tellerio_v<code>.apk} once it is
 * complete and its SHA-256 matches. MainActivity and AppHelper read its state from the static
 * fields below; its records live in pm_app_update_dl under key + version code.
 */
public final class AppUpdateDownloadService extends Service {
    public static final String PREFS_NAME = "pm_app_update_dl";
    private static final String ACTION_START = "com.tellerio.app.ACTION_UPDATE_START";
    private static final String ACTION_PAUSE = "com.tellerio.app.ACTION_UPDATE_PAUSE";
    private static final String ACTION_CANCEL = "com.tellerio.app.ACTION_UPDATE_CANCEL";
    private static final String NOTIFICATION_CHANNEL_ID = "pm_app_update";
    private static final int PROGRESS_NOTIFICATION_ID = 9401;
    private static final int RESULT_NOTIFICATION_ID = 9402;

    /** Guards the files in apk_updates; AppHelper.cleanupDownloads takes it too. */
    public static final Object dirLock = new Object();

    public static volatile String currentStatus = "idle";
    public static volatile int currentVersionCode;
    public static volatile String currentVersionName = "";
    public static volatile String currentUrl = "";
    public static volatile long currentReceivedBytes;
    public static volatile long currentTotalBytes;
    public static volatile long currentSpeedBps;
    public static volatile String currentFilePath = "";
    public static volatile String currentError = "";

    /** Downloads run one at a time, in the order they were asked for. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Object STATE_LOCK = new Object();
    /**
     * Raised by every start, pause and cancel that concerns the running download. A download
     * keeps going, and writes the status fields, only while the number it began with is current.
     */
    private static volatile int requestSeq;
    /** The version the last start asked for; 0 after a pause or cancel. */
    private static volatile int requestedVersion;
    /** The version the worker is downloading now, 0 when it is idle. */
    private static volatile int workerVersion;

    public static File updatesDir(Context context) {
        return new File(context.getCacheDir(), "apk_updates");
    }

    public static File apkFile(Context context, int versionCode) {
        return new File(updatesDir(context), "tellerio_v" + versionCode + ".apk");
    }

    public static File partFile(Context context, int versionCode) {
        return new File(updatesDir(context), "tellerio_v" + versionCode + ".apk.part");
    }

    public static boolean isActiveStatus() {
        String status = currentStatus;
        return status.equals("starting") || status.equals("downloading")
                || status.equals("waiting_network") || status.equals("assembling");
    }

    public static Object handleDeferredCall(AppUpdateDownloadService service, int versionCode, String url) {
        service.runDownload(versionCode, url);
        return Unit.INSTANCE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            handleStart(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            handlePause();
        } else if (ACTION_CANCEL.equals(action)) {
            handleCancel(intent.getIntExtra("version_code", 0));
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void handleStart(Intent intent) {
        String url = intent.getStringExtra("url");
        url = url != null ? url.trim() : "";
        int versionCode = intent.getIntExtra("version_code", 0);
        String versionName = intent.getStringExtra("version_name");
        if (versionName == null) versionName = "";
        // Kept as given: AppUpdateStore.matchesSha256 trims it and ignores case.
        String sha256 = intent.getStringExtra("apk_sha256");
        if (sha256 == null) sha256 = "";
        // Started with startForegroundService, so the service goes into the foreground at once.
        startForeground(PROGRESS_NOTIFICATION_ID, progressNotification(versionName, 0L, 0L, "Preparing update download…"));
        if (url.isEmpty() || versionCode <= 0) {
            stopService();
            return;
        }
        // MainActivity recorded url_ and verName_ (AppUpdateStore.saveDownloadMeta); the digest is kept here.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("sha256_" + versionCode, sha256).apply();
        synchronized (STATE_LOCK) {
            // The same version asked for again while it downloads just carries on.
            if (requestedVersion == versionCode && workerVersion == versionCode) return;
            newRequest();
            requestedVersion = versionCode;
            currentVersionCode = versionCode;
            currentVersionName = versionName;
            currentUrl = url;
            currentReceivedBytes = AppUpdateStore.getPartialBytes(this, versionCode);
            currentTotalBytes = 0L;
            currentSpeedBps = 0L;
            currentFilePath = "";
            currentError = "";
            currentStatus = "starting";
        }
        getSystemService(NotificationManager.class).cancel(RESULT_NOTIFICATION_ID);
        DeferredCall download = new DeferredCall(this, versionCode, url);
        WORKER.execute(download::invoke);
    }

    /** Stops the download and keeps its partial file, which MainActivity then reports as paused. */
    private void handlePause() {
        synchronized (STATE_LOCK) {
            newRequest();
            requestedVersion = 0;
            if (isActiveStatus()) {
                currentStatus = "idle";
                currentSpeedBps = 0L;
            }
        }
        stopService();
    }

    /** Stops the download of that version (0: the current one) and removes its files and records. */
    private void handleCancel(int versionCode) {
        int target = versionCode > 0 ? versionCode : currentVersionCode;
        synchronized (STATE_LOCK) {
            if (requestedVersion == target) {
                newRequest();
                requestedVersion = 0;
            }
            if (target > 0 && currentVersionCode == target) {
                currentStatus = "idle";
                currentVersionCode = 0;
                currentVersionName = "";
                currentUrl = "";
                currentReceivedBytes = 0L;
                currentTotalBytes = 0L;
                currentSpeedBps = 0L;
                currentFilePath = "";
                currentError = "";
            }
        }
        if (target > 0) AppUpdateStore.clearUpdateDownloadFiles(this, target);
        getSystemService(NotificationManager.class).cancel(RESULT_NOTIFICATION_ID);
        // A download of another version that is still asked for keeps the service.
        if (requestedVersion == 0) stopService();
    }

    private void stopService() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(PROGRESS_NOTIFICATION_ID);
        stopSelf();
    }

    /** A start, pause or cancel: the running download stops, and a wait for the network ends. */
    private static void newRequest() {
        requestSeq++;
        STATE_LOCK.notifyAll();
    }

    private static boolean isCurrent(int seq) {
        return requestSeq == seq;
    }

    private static void publish(int seq, String status, long received, long total, long speed, String error) {
        synchronized (STATE_LOCK) {
            if (!isCurrent(seq)) return;
            currentStatus = status;
            currentReceivedBytes = received;
            currentTotalBytes = total;
            currentSpeedBps = speed;
            currentError = error;
        }
    }

    /** The body of a download, on the worker thread. */
    private void runDownload(int versionCode, String url) {
        int seq;
        synchronized (STATE_LOCK) {
            // A download paused, cancelled or replaced before it began does not run.
            if (requestedVersion != versionCode) return;
            seq = requestSeq;
            workerVersion = versionCode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String versionName = prefs.getString("verName_" + versionCode, "");
        String sha256 = prefs.getString("sha256_" + versionCode, "");
        try {
            while (true) {
                try {
                    File apk = download(seq, versionCode, url, versionName, sha256);
                    if (apk != null) finishReady(seq, versionCode, versionName, apk);
                    return;
                } catch (Throwable t) {
                    // Offline: wait for a validated network, then resume from the partial bytes.
                    if (t instanceof IOException && isCurrent(seq) && !isValidatedNetwork()) {
                        long partial = AppUpdateStore.getPartialBytes(this, versionCode);
                        publish(seq, "waiting_network", partial, currentTotalBytes, 0L, "");
                        notifyProgress(seq, versionName, partial, currentTotalBytes, "Waiting for network…");
                        if (waitForValidatedNetwork(seq)) continue;
                        return;
                    }
                    String message = t.getMessage();
                    finishFailed(seq, versionName, message != null ? message : "Update download failed.");
                    return;
                }
            }
        } finally {
            synchronized (STATE_LOCK) {
                if (workerVersion == versionCode) workerVersion = 0;
            }
        }
    }

    /**
     * Downloads the version, resuming from its partial file when the server still serves the same
     * content (its ETag unchanged), and returns the finished file. Returns null when the download
     * was stopped or failed for a reason already published.
     */
    private File download(int seq, int versionCode, String url, String versionName, String sha256) throws IOException {
        String scheme;
        try {
            scheme = new URL(url).getProtocol().toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            scheme = "";
        }
        // Only https, plus http in a debuggable build.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!scheme.equals("https") && !(debuggable && scheme.equals("http"))) {
            finishFailed(seq, versionName, "Insecure or invalid update URL.");
            return null;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        File part = partFile(this, versionCode);
        File apk = apkFile(this, versionCode);
        long existing;
        String etag;
        synchronized (dirLock) {
            if (!isCurrent(seq)) return null;
            updatesDir(this).mkdirs();
            apk.delete();
            etag = prefs.getString("etag_" + versionCode, "");
            // Partial bytes count only for the URL they came from.
            if (!url.equals(prefs.getString("probeUrl_" + versionCode, ""))) part.delete();
            existing = part.isFile() ? part.length() : 0L;
        }
        publish(seq, "starting", existing, currentTotalBytes, 0L, "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            if (existing > 0L) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
                // The rest comes (206) only while the ETag is the one seen; else the whole file (200).
                if (etag != null && !etag.isEmpty()) conn.setRequestProperty("If-Range", etag);
            }
            int code = conn.getResponseCode();
            boolean append = code == HttpURLConnection.HTTP_PARTIAL && existing > 0L;
            if (!append && code != HttpURLConnection.HTTP_OK) {
                finishFailed(seq, versionName, "Update download failed (HTTP " + code + ").");
                return null;
            }
            if (!append) existing = 0L;
            String responseEtag = conn.getHeaderField("ETag");
            long length = conn.getContentLengthLong();
            long total = length >= 0L ? existing + length : 0L;
            synchronized (dirLock) {
                if (!isCurrent(seq)) return null;
                prefs.edit()
                        .putLong("total_" + versionCode, total)
                        .putString("etag_" + versionCode, responseEtag != null ? responseEtag : "")
                        .putString("probeUrl_" + versionCode, url)
                        .apply();
            }
            long received = existing;
            publish(seq, "downloading", received, total, 0L, "");
            notifyProgress(seq, versionName, received, total, null);
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[64 * 1024];
                long sampleAt = SystemClock.elapsedRealtime();
                long sampleBytes = received;
                long notifiedAt = sampleAt;
                long speed = 0L;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (!isCurrent(seq)) return null;
                    out.write(buffer, 0, read);
                    received += read;
                    long now = SystemClock.elapsedRealtime();
                    if (now - sampleAt >= 500L) {
                        speed = (received - sampleBytes) * 1000L / (now - sampleAt);
                        sampleAt = now;
                        sampleBytes = received;
                    }
                    publish(seq, "downloading", received, total, speed, "");
                    if (now - notifiedAt >= 1000L) {
                        notifiedAt = now;
                        notifyProgress(seq, versionName, received, total, null);
                    }
                }
            }
            if (total > 0L && received != total) throw new IOException("Update download incomplete.");
            publish(seq, "assembling", received, total, 0L, "");
            synchronized (dirLock) {
                if (!isCurrent(seq)) return null;
                // The file counts only once its SHA-256 matches the one the update names.
                if (!AppUpdateStore.matchesSha256(part, sha256)) {
                    part.delete();
                    finishFailed(seq, versionName, "Update file checksum mismatch.");
                    return null;
                }
                if (!part.renameTo(apk)) {
                    finishFailed(seq, versionName, "Failed to save the update file.");
                    return null;
                }
            }
            return apk;
        } finally {
            conn.disconnect();
        }
    }

    private boolean isValidatedNetwork() {
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Waits until a validated network is there (true) or the download is stopped (false). */
    private boolean waitForValidatedNetwork(int seq) {
        final boolean[] validated = {false};
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                synchronized (STATE_LOCK) {
                    validated[0] = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    STATE_LOCK.notifyAll();
                }
            }
        };
        cm.registerDefaultNetworkCallback(callback);
        try {
            synchronized (STATE_LOCK) {
                // Woken by the callback, or by a start, pause or cancel (newRequest).
                while (isCurrent(seq) && !validated[0]) STATE_LOCK.wait();
                return isCurrent(seq);
            }
        } catch (InterruptedException e) {
            return false;
        } finally {
            cm.unregisterNetworkCallback(callback);
        }
    }

    private void finishReady(int seq, int versionCode, String versionName, File apk) {
        // The notification opens MainActivity with the version and the kept secret, which
        // MainActivity checks before it installs.
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("pm_install_version_code", versionCode);
        open.putExtra("pm_install_token", installIntentSecret());
        PendingIntent pending = PendingIntent.getActivity(this, RESULT_NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        finish(seq, notificationBuilder()
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update ready to install")
                .setContentText(versionName.isEmpty() ? "Tap to install the update." : "Tap to install version " + versionName + ".")
                .setContentIntent(pending), "idle", "", apk);
    }

    private void finishFailed(int seq, String versionName, String error) {
        finish(seq, notificationBuilder()
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(versionName.isEmpty() ? "Update download failed" : "Update " + versionName + " download failed")
                .setContentText(error), "error", error, null);
    }

    /** Shows the ready or failed notification and ends the service, unless a newer request came. */
    private void finish(int seq, Notification.Builder result, String status, String error, File apk) {
        synchronized (STATE_LOCK) {
            if (!isCurrent(seq)) return;
            getSystemService(NotificationManager.class).notify(RESULT_NOTIFICATION_ID, result.setAutoCancel(true).build());
            stopService();
            currentStatus = status;
            currentSpeedBps = 0L;
            currentError = error;
            if (apk == null) return;
            currentReceivedBytes = apk.length();
            currentTotalBytes = apk.length();
            currentFilePath = apk.getAbsolutePath();
        }
    }

    /**
     * The secret the ready notification's intent carries, kept in the secure store; made, 24
     * random bytes as 32 characters, when there is none of at least 24 characters.
     */
    private String installIntentSecret() {
        synchronized (AppHelper.lock) {
            String secret = AppHelper.getStoredSecret(this, "update_install_intent_secret", PREFS_NAME, "install_intent_secret");
            if (secret != null && secret.length() >= 24) return secret;
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            AppHelper.storeSecret(this, "update_install_intent_secret", secret);
            return secret;
        }
    }

    private void notifyProgress(int seq, String versionName, long received, long total, String text) {
        if (!isCurrent(seq)) return;
        getSystemService(NotificationManager.class).notify(PROGRESS_NOTIFICATION_ID, progressNotification(versionName, received, total, text));
    }

    private Notification progressNotification(String versionName, long received, long total, String text) {
        int percent = total > 0L ? (int) (received * 100L / total) : 0;
        return notificationBuilder()
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(versionName.isEmpty() ? "Downloading update" : "Downloading update " + versionName)
                .setContentText(text != null ? text : (total > 0L ? percent + "%" : (received / 1024L) + " KB"))
                .setProgress(100, percent, total <= 0L)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private Notification.Builder notificationBuilder() {
        if (Build.VERSION.SDK_INT < 26) return new Notification.Builder(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_LOW));
        }
        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
    }
}
