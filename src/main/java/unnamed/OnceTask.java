/*
 * Wraps a Supplier whose invoke hands the stored block to InboxAlarmReceiver.invokeUnit and
 * returns what that call returns.
 */
package unnamed;

import com.tellerio.app.InboxAlarmReceiver;

/**
 * Kind 1 runs the receiver's block through InboxAlarmReceiver.invokeUnit.
 */
public final class OnceTask implements Supplier {
    public final Supplier block;
    public final int kind;

    public OnceTask(Supplier block, int kind) {
        this.block = block;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // The switch has only a default branch, so every kind value runs the block the same way.
        switch (this.kind) {
            default:
                return InboxAlarmReceiver.invokeUnit(this.block);
        }
    }
}
