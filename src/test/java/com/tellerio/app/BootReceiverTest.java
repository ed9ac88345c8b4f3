/*
 * Checks InboxAlarmReceiver on a boot broadcast and on any other action. Both set up notification
 * channels; boot also goes asynchronous, removes stale update files, stores the messaging token
 * and finishes its pending result with no timeout left on the looper. channelSetUp counts any
 * registered channel as set up.
 */
package com.tellerio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppHelper;

/** InboxAlarmReceiver as Android delivers boot and other broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();

    boolean channelSetUp() {
        return !shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().isEmpty();
    }

    @Test
    public void bootSetsUpCleansRefreshesTokenAndFinishesOnce() throws Exception {
        // The key store lets AppHelper store the notify token secret before the broadcast.
        TestHost.installKeyStore();
        AppHelper.storeSecret(app, "native_notify_token", "api1");
        File stale = new File(app.getCacheDir(), "apk_updates/tellerio_v1.apk");
        // A file of version 1, the installed version, which the boot work must delete.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        // The manifest's receiver, as Android would deliver the broadcast to it.
        InboxAlarmReceiver receiver = new InboxAlarmReceiver();
        app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED), Context.RECEIVER_EXPORTED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs onReceive on the main looper; the asynchronous part is then awaited through the
        // pending result's future.
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastReceiver.PendingResult pending = shadowOf(receiver).getOriginalPendingResult();
        TestHost.idleUntil(() -> shadowOf(pending).getFuture().isDone(), 5000);
        assertTrue(shadowOf(pending).getFuture().isDone());
        assertTrue(channelSetUp());
        assertFalse(stale.exists());
        // The messaging instance's token must be what the listener stored under fcm_token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                app.getSharedPreferences("pm_native_notify", 0).getString("fcm_token", null));
        // The 7.5 s timeout was withdrawn when the work finished.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void otherActionsOnlySetUpNotifications() {
        InboxAlarmReceiver receiver = new InboxAlarmReceiver();
        receiver.onReceive(app, new Intent("com.tellerio.app.OTHER"));
        assertTrue(channelSetUp());
        // Other actions finish inside onReceive and never go asynchronous.
        assertFalse(shadowOf(receiver).wentAsync());
    }
}
