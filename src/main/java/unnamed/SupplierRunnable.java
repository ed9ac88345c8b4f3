/*
 * Runs a Supplier block for the kind it was built with; only kind 1 does anything.
 */
package unnamed;

import com.selrinor.record.record.util.MainThread;

/** Kind 1 runs the block MainThread.post handed to the main handler. */
public final class SupplierRunnable implements Runnable {
    public final Supplier block;
    public final int kind;

    public SupplierRunnable(Supplier block, int kind) {
        this.block = block;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any other kind returns without running the block.
        switch (this.kind) {
            case 1:
                MainThread.runPosted(this.block);
                return;
        }
    }
}
