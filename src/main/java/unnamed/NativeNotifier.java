package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.tellerio.app.MainActivity;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The native inbox notifier, also reached as NotifyHelper. Its state lives in the prefs file
 * pm_native_notify: the notified-id record, the watermarks and baselines, the user id and the
 * active chat partner.
 */
public class NativeNotifier {
    private static final String PREFS_NAME = "pm_native_notify";
    private static final String KEY_NOTIFIED_IDS = "notified_msg_ids_csv";
    private static final String CHANNEL_ID = "pm_inbox_messages";
    private static final String EXTRA_LINK = "pm_inbox_link";
    private static final String LINK_PREFIX = "tellerio://inbox";

    /**
     * Notification tags: index 0 for a partner's notification (id = partnerId), index 1 for one
     * without a partner (id = message id).
     */
    public static final String[] tags = {"pm_inbox_partner", "pm_inbox_msg"};
    /**
     * Guards the notified-id record, so a check and the save that follows it are one step.
     */
    public static final Object STATE_LOCK = new Object();
    /**
     * Guards resetLocalState.
     */
    public static final Object PREFS_LOCK = new Object();
    /**
     * One thread for the notification sound, so sounds never overlap.
     */
    public static final ExecutorService SOUND_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set by the activity while it is resumed.
     */
    public static volatile boolean appForeground;

    public static void setForeground(Context context, boolean foreground) {
        appForeground = foreground;
    }

    public static void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("New inbox messages");
        notificationManager(context).createNotificationChannel(channel);
    }

    /**
     * Set-up on boot or update: the channel, then the posted notifications checked against the
     * sign-in state.
     */
    public static void initialize(Context context) {
        initChannels(context);
        refreshNotificationState(context);
    }

    /**
     * Signed out (no API token), no inbox notification may stay posted.
     */
    public static void refreshNotificationState(Context context) {
        if (getToken(context).length() == 0) cancelAllInbox(context);
    }

    /**
     * Removes the posted inbox notifications and the notified-id record.
     */
    public static void clearNotificationState(Context context) {
        synchronized (STATE_LOCK) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_NOTIFIED_IDS).apply();
        }
        cancelAllInbox(context);
    }

    /**
     * Drops what belongs to the stored user: its posted notifications and its watermark and
     * baseline, through the caller's editor. The caller removes the global keys and the user id.
     */
    public static void resetLocalState(Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        cancelAllInbox(context);
        int userId = prefs.getInt("userId", 0);
        if (userId > 0) {
            editor.remove("last_notified_id_" + userId);
            editor.remove("has_baseline_" + userId);
        }
    }

    /**
     * One notification per partner that opens MainActivity with a tellerio: link naming the
     * partner. A message id already notified (see isAlreadyNotified) posts nothing; any other
     * positive id is recorded as notified.
     */
    public static void showInboxNotification(Context context, int id, int partnerId, String senderName, String senderAvatar, String message, boolean isRequest) {
        if (id > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            synchronized (STATE_LOCK) {
                if (isAlreadyNotified(prefs, id)) return;
                saveNotified(prefs, prefs.getInt("userId", 0), Collections.singletonList(id));
            }
        }
        initChannels(context);
        String tag = partnerId > 0 ? tags[0] : tags[1];
        int notificationId = partnerId > 0 ? partnerId : id;
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_LINK, LINK_PREFIX + "?partnerId=" + partnerId + (isRequest ? "&isRequest=1" : ""));
        PendingIntent content = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(senderName)
                .setContentText(message)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(content);
        notificationManager(context).notify(tag, notificationId, builder.build());
    }

    public static void cancelInboxNotification(Context context, int partnerId) {
        notificationManager(context).cancel(tags[0], partnerId);
    }

    /**
     * The link an inbox notification's intent carries, or null for any other intent.
     */
    public static String extractLink(Context context, Intent intent) {
        String link = intent != null ? intent.getStringExtra(EXTRA_LINK) : null;
        return link != null && link.startsWith(LINK_PREFIX) ? link : null;
    }

    /**
     * True when the id is in the notified-id record.
     */
    public static boolean isAlreadyNotified(SharedPreferences prefs, int msgId) {
        return readNotifiedIds(prefs).contains(msgId);
    }

    /**
     * Adds the positive ids to the record and moves the global and the user's watermark forward
     * to the highest of them. Callers hold STATE_LOCK.
     */
    public static void saveNotified(SharedPreferences prefs, int userId, List ids) {
        LinkedHashSet<Integer> record = readNotifiedIds(prefs);
        int highest = 0;
        for (Object element : ids) {
            int id = ((Number) element).intValue();
            if (id <= 0) continue;
            record.add(id);
            highest = Math.max(highest, id);
        }
        StringBuilder csv = new StringBuilder();
        for (Integer id : record) {
            if (csv.length() > 0) csv.append(',');
            csv.append(id);
        }
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_NOTIFIED_IDS, csv.toString());
        if (highest > prefs.getInt("last_notified_id_global", 0)) editor.putInt("last_notified_id_global", highest);
        if (userId > 0 && highest > prefs.getInt("last_notified_id_" + userId, 0)) editor.putInt("last_notified_id_" + userId, highest);
        editor.apply();
    }

    /**
     * The signed-in API token from the secure store, or "" when there is none. A plain legacy
     * "token" entry in pm_native_notify is moved into the secure store on the way.
     */
    public static String getToken(Context context) {
        String token = AppHelper.getStoredSecret(context, "native_notify_token", PREFS_NAME, "token");
        return token != null ? token : "";
    }

    /**
     * https to any host; otherwise what the download code trusts (http or https to loopback or the
     * emulator host, in a debuggable build only).
     */
    public static boolean isValidBaseUrl(Context context, String baseUrl) {
        try {
            if (new URL(baseUrl).getProtocol().toLowerCase(Locale.ROOT).equals("https")) return true;
        } catch (Throwable ignored) {
            return false;
        }
        return PdfCacheUtils.isTrustedUrl(context, baseUrl);
    }

    /**
     * Plays the platform's default notification sound once, on the notification stream.
     */
    public static void playNotificationSound(Context context) {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone == null) return;
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ringtone.play();
        } catch (Throwable ignored) {
        }
    }

    private static LinkedHashSet<Integer> readNotifiedIds(SharedPreferences prefs) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        String csv = prefs.getString(KEY_NOTIFIED_IDS, "");
        if (csv == null) return ids;
        for (String part : csv.split(",")) {
            Integer id = NumberUtils.toIntOrNull(part.trim());
            if (id != null) ids.add(id);
        }
        return ids;
    }

    private static void cancelAllInbox(Context context) {
        NotificationManager manager = notificationManager(context);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (tags[0].equals(posted.getTag()) || tags[1].equals(posted.getTag())) {
                manager.cancel(posted.getTag(), posted.getId());
            }
        }
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
