/*
 * Wraps one of two static MainActivity actions in a single Runnable: run looks at the kind and
 * calls the matching action with the activity it was given.
 */
package unnamed;

import com.tellerio.app.MainActivity;

/**
 * Kind 0 sends the network notice to Dart. Kind 1 removes stale update downloads.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.runNetworkAvailableNotice(this.activity);
                return;
            // Every kind other than 0 ends up here, not only 1.
            default:
                MainActivity.runStaleDownloadCleanup(this.activity);
        }
    }
}
