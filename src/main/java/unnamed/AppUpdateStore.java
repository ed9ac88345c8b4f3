package unnamed;

import android.content.Context;

import com.tellerio.app.AppUpdateDownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * The update download's files and records as MainActivity reads them: the files live in
 * cacheDir/apk_updates, the records in pm_app_update_dl under their key plus the version code.
 */
public final class AppUpdateStore {
    private AppUpdateStore() {
    }

    /** The finished update file of a version; the download service names it. */
    public static File getApkFile(Context context, int versionCode) {
        return AppUpdateDownloadService.apkFile(context, versionCode);
    }

    /** Bytes of a version already downloaded but not yet assembled, 0 when there are none. */
    public static long getPartialBytes(Context context, int versionCode) {
        File part = AppUpdateDownloadService.partFile(context, versionCode);
        return part.isFile() ? part.length() : 0L;
    }

    public static boolean isNonEmptyFile(File file) {
        return file.isFile() && file.length() > 0L;
    }

    /**
     * A blank expected digest matches every file. Otherwise the file's SHA-256, as hex, must equal
     * it, case aside; an unreadable file does not match.
     */
    public static boolean matchesSha256(File file, String expectedSha256) {
        String expected = expectedSha256 == null ? "" : expectedSha256.trim().toLowerCase(Locale.ROOT);
        if (expected.isEmpty()) return true;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString().equals(expected);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Records the download Dart asked for and shows it as starting, unless the service is
     * already running that same version.
     */
    public static void saveDownloadMeta(Context context, String url, int versionCode, String versionName) {
        context.getSharedPreferences(AppUpdateDownloadService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("url_" + versionCode, url)
                .putString("verName_" + versionCode, versionName)
                .apply();
        if (AppUpdateDownloadService.currentVersionCode == versionCode && AppUpdateDownloadService.isActiveStatus()) return;
        AppUpdateDownloadService.currentVersionCode = versionCode;
        AppUpdateDownloadService.currentVersionName = versionName;
        AppUpdateDownloadService.currentUrl = url;
        AppUpdateDownloadService.currentReceivedBytes = getPartialBytes(context, versionCode);
        AppUpdateDownloadService.currentTotalBytes = 0L;
        AppUpdateDownloadService.currentSpeedBps = 0L;
        AppUpdateDownloadService.currentFilePath = "";
        AppUpdateDownloadService.currentError = "";
        AppUpdateDownloadService.currentStatus = "starting";
    }

    /** Removes a version's files and records. */
    public static void clearUpdateDownloadFiles(Context context, int versionCode) {
        synchronized (AppUpdateDownloadService.dirLock) {
            AppUpdateDownloadService.apkFile(context, versionCode).delete();
            AppUpdateDownloadService.partFile(context, versionCode).delete();
            context.getSharedPreferences(AppUpdateDownloadService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .remove("total_" + versionCode)
                    .remove("etag_" + versionCode)
                    .remove("probeUrl_" + versionCode)
                    .remove("verName_" + versionCode)
                    .remove("url_" + versionCode)
                    .remove("sha256_" + versionCode)
                    .apply();
        }
    }
}
