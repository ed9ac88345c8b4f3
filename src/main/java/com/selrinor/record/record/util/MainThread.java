/*
 * Runs blocks on the main thread through one Handler tied to the main Looper, created when the
 * class loads.
 */
package com.selrinor.record.record.util;

import android.os.Handler;
import android.os.Looper;

import unnamed.Supplier;
import unnamed.SupplierRunnable;

public final class MainThread {
    public static final MainThread INSTANCE = new MainThread();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {}

    // Entry point used by the posted runnable
    public static void runPosted(Supplier block) {
        invokeBlockBody(block);
    }

    public final void post(Supplier block) {
        block.getClass();
        // Returns immediately. The block runs later on the main thread, queued behind messages
        // already posted.
        handler.post(new SupplierRunnable(block, 1));
    }

    private static final void invokeBlockBody(Supplier block) {
        block.invoke();
    }
}
