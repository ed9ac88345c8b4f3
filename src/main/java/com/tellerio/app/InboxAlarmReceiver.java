/*
 * Handles broadcasts for this app. For package-replaced or boot-completed it keeps the broadcast
 * open with goAsync and runs inbox setup on a single background thread. A main-thread timeout and
 * the background work both use the same finish task built around the pending result.
 * finishOnceBody lets only its first call cancel the timeout and finish the pending result. Every
 * other action, including a null intent, only initializes NotifyHelper on the calling thread.
 */
package com.tellerio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import unnamed.AppHelper;
import unnamed.Closeables;
import unnamed.CountDownRunnable;
import unnamed.NotifyHelper;
import unnamed.OnceTask;
import unnamed.Ref;
import unnamed.ReceiverCompanion;
import unnamed.ReceiverTask;
import unnamed.ResultMessage;
import unnamed.Supplier;
import unnamed.TokenListener;

public final class InboxAlarmReceiver extends BroadcastReceiver {
    public static final ReceiverCompanion Companion = new ReceiverCompanion();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Entry points used by the receiver's callback classes
    public static Unit finishOnce(AtomicBoolean done, Ref timeoutRunnable, BroadcastReceiver.PendingResult pr) {
        return finishOnceBody(done, timeoutRunnable, pr);
    }

    public static Unit invokeUnit(Supplier block) {
        return invokeUnitBody(block);
    }

    public static void invokeRunnable(ReceiverTask task) {
        invokeRunnableBody(task);
    }

    public static void deliverInbox(Context ctx, ReceiverTask task) {
        deliverInboxBody(ctx, task);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        Context appContext = context.getApplicationContext();
        String action = intent != null ? intent.getAction() : null;
        if (!(Closeables.equal(action, "android.intent.action.MY_PACKAGE_REPLACED") || Closeables.equal(action, "android.intent.action.BOOT_COMPLETED"))) {
            NotifyHelper.initialize(appContext);
        } else {
            // After goAsync the broadcast stays open past onReceive until pr.finish() is called.
            PendingResult pr = this.goAsync();
            AtomicBoolean done = new AtomicBoolean(false);
            // The Ref is created empty so the finish task can capture it before the timeout
            // runnable that wraps that task exists. It is filled on the next line, before anything
            // is posted.
            Ref timeoutRunnable = new Ref();
            ReceiverTask finish = new ReceiverTask(done, timeoutRunnable, pr, 0);
            timeoutRunnable.value = new CountDownRunnable(13, finish);
            // Limits how long the broadcast is held open to 7500 ms.
            mainHandler.postDelayed((Runnable)timeoutRunnable.value, 7500L);
            executor.execute(new ResultMessage(12, appContext, finish));
        }
    }

    /**
     * With an empty stored token it finishes at once. Otherwise it requests the Firebase token and
     * passes the same one-shot wrapper to the listener. A throw during the token check or the
     * listener setup also invokes that wrapper.
     */
    private static final void deliverInboxBody(Context ctx, Supplier finish) {
        try {
            NotifyHelper.initialize(ctx);
            AppHelper.cleanupDownloads(ctx);
            OnceTask finishOnce = new OnceTask(finish, 1);

            try {
                if (NotifyHelper.getToken(ctx).length() <= 0) {
                    finishOnce.invoke();
                } else {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                            new TokenListener(16, finishOnce, ctx)
                    );
                }
            } catch (Throwable e) {
                finishOnce.invoke();
            }
        } catch (Throwable e) {
            // Failures before the wrapper exists, in initialize or cleanupDownloads, call the raw
            // finish task directly.
            finish.invoke();
        }
    }

    private static final void invokeRunnableBody(Supplier block) {
        block.invoke();
    }

    private static final Unit finishOnceBody(AtomicBoolean done, Ref timeoutRunnable, PendingResult pr) {
        // Only the first caller wins the flag, so a late timeout or a second completion does
        // nothing and just returns Unit.
        if (done.compareAndSet(false, true)) {
            Object runnable = timeoutRunnable.value;
            if (runnable == null) {
                // Reached only if the runnable was never assigned. onReceive assigns it before
                // posting or executing anything.
                Closeables.throwUninitializedPropertyAccess("timeoutRunnable");
                throw null;
            }
            mainHandler.removeCallbacks((Runnable)runnable);

            // Any exception from finish is swallowed. The flag is already set, so no further
            // attempt is made.
            try {
                pr.finish();
            } catch (Throwable e) {
            }
        }

        return Unit.INSTANCE;
    }

    private static final Unit invokeUnitBody(Supplier block) {
        block.invoke();
        return Unit.INSTANCE;
    }
}
