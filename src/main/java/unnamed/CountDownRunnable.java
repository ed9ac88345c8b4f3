/*
 * Runnable that passes its stored task to InboxAlarmReceiver.invokeRunnable when run.
 */
package unnamed;

import com.tellerio.app.InboxAlarmReceiver;

/**
 * Kind 13 is the receiver's timeout: it finishes the pending broadcast.
 */
public final class CountDownRunnable implements Runnable {
    public final int kind;
    public final Object task;

    public CountDownRunnable(int kind, Object task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                // Every kind takes this branch. A task that is not a ReceiverTask fails here with
                // ClassCastException.
                InboxAlarmReceiver.invokeRunnable((ReceiverTask) this.task);
        }
    }
}
