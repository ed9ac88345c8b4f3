package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Incoming shares: which intents are shares, the thread that copies them, and start-up cleanup. */
public abstract class ShareFiles {
    /** One thread, so the start-up cleanup runs before any share copied after it. */
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    public static boolean isShareIntent(Intent intent) {
        if (intent == null)
            return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * Removes what earlier runs left in cacheDir/incoming_share. It runs as the engine starts, on
     * IO_EXECUTOR ahead of that start's share, so everything it finds is stale. All errors are swallowed.
     */
    public static void cleanupStaleShares(Context context) {
        try {
            FileUtils.deleteRecursively(new File(context.getCacheDir(), "incoming_share"));
        } catch (Throwable ignored) {}
    }
}
