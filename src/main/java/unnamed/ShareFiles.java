package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Incoming shares: which intents are shares, the thread that copies them, and start-up cleanup. */
public abstract class ShareFiles {
    // Share files older than this (24 hours) are left over from earlier shares.
    private static final long STALE_AGE_MS = 24L * 60L * 60L * 1000L;

    /** One thread, so the start-up cleanup runs before any share copied after it. */
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    public static boolean isShareIntent(Intent intent) {
        if (intent == null)
            return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /** Removes stale files from cacheDir/incoming_share. All errors are swallowed. */
    public static void cleanupStaleShares(Context context) {
        try {
            File[] files = new File(context.getCacheDir(), "incoming_share").listFiles();
            if (files == null)
                return;
            long cutoff = System.currentTimeMillis() - STALE_AGE_MS;
            for (File file : files) {
                if (file.lastModified() < cutoff)
                    FileUtils.deleteRecursively(file);
            }
        } catch (Throwable ignored) {}
    }
}
