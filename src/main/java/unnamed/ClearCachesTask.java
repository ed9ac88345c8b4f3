/*
 * Runnable that hands its context, activity and reply to MainActivity.runClearUserCaches when run.
 */
package unnamed;

import android.content.Context;

import com.tellerio.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 10 clears the user's caches for clearUserCaches.
 */
public final class ClearCachesTask implements Runnable {
    public final Context context;
    public final MainActivity activity;
    public final MethodChannel.Result reply;
    public final int kind;

    public ClearCachesTask(Context context, MainActivity activity, MethodChannel.Result reply, int kind) {
        this.context = context;
        this.activity = activity;
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The switch has only a default branch, so every kind, not just 10, runs the cache
        // clearing.
        switch (this.kind) {
            default:
                MainActivity.runClearUserCaches(this.context, this.activity, this.reply);
        }
    }
}
