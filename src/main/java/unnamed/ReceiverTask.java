/*
 * Holds what InboxAlarmReceiver.finishOnce needs to end a pending broadcast and hands it over when
 * invoked, passing the same flag and Ref objects the creator gave, so finishOnce works on the
 * caller's own state.
 */
package unnamed;

import android.content.BroadcastReceiver;

import com.tellerio.app.InboxAlarmReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 0 finishes the receiver's pending broadcast, once.
 */
public final class ReceiverTask implements Supplier {
    public final AtomicBoolean done;
    public final Ref timeoutRunnable;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int kind;

    public ReceiverTask(AtomicBoolean done, Ref timeoutRunnable, BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.done = done;
        this.timeoutRunnable = timeoutRunnable;
        this.pendingResult = pendingResult;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            // Every kind, 0 included, takes this branch.
            default:
                return InboxAlarmReceiver.finishOnce(this.done, this.timeoutRunnable, this.pendingResult);
        }
    }
}
