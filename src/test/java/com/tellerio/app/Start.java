/*
 * Drives the app's main activity under Robolectric from a script held in system properties, acting
 * as both the Dart side of the engine's channels and the device around the app. run first prepares
 * the host: the debuggable flag, the update archive, the cached files, the fake media store and
 * the boot receiver. It then launches the activity through TestHost and walks the
 * semicolon-separated entries, where hostEvent takes device events and call sends anything else as
 * a channel method. After the launch and after each entry, printNews drains the main looper and
 * prints only what changed since its last run, using dartPrinted, shown and saved as its memory.
 * String values from channel replies go into replied, which substitute reads for $name
 * placeholders in later entries.
 */
package com.tellerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Starts the app under Robolectric and plays the Dart side and the device (GUIDE §7). System properties:
 * <ul>
 * <li>calls: entries separated by ';', run in order. "channel method {json args}" is sent to the app and its reply
 * printed; in the JSON, $cache stands for the app's cache folder and $name for the string under key name in the
 * latest reply that had one. Host events: "intent {json}" (delivered to the running singleTop activity), "tap id"
 * (the content intent of that notification), "network on|off", "resume" (paused and resumed, as after Settings),
 * "allowInstalls", "token value" (a new push token), "push {json of strings}", "broadcast action" and "wait ms"
 * (the looper, its clock and the started services keep running);</li>
 * <li>intent: launch intent as JSON {"action", "data", "type", "flags", "extras": {key: string / number /
 * boolean, "android.intent.extra.STREAM": uri or [uris]}};</li>
 * <li>cached: "path in the cache=file;..." files copied into the app's cache before launch;</li>
 * <li>debuggable: true to run as a debuggable build;</li>
 * <li>apk: an update's version code: the host's package manager reads that update's archive as this package at
 * that version, signed as the installed app; installs are not allowed until "allowInstalls".</li>
 * </ul>
 * After each entry it prints the calls the app made to Dart ("dart <- channel method args"), the notifications
 * posted, updated and removed, the activities the app started and the rows written to the media store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArchivePackageManager.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class Start {
    // Matches a $ placeholder in an entry's JSON; group 1 is the word after the dollar, for
    // example cache in "$cache/a.pdf".
    private static final Pattern NAME = Pattern.compile("\\$(\\w+)");
    private final Application app = RuntimeEnvironment.getApplication();
    // String values from map replies, by key; a later reply overwrites an earlier value for the
    // same key, so $name always takes the newest.
    private final Map<String, String> replied = new HashMap<>();
    // Media store rows already printed as saved, so each finished row prints once even though
    // printNews scans every row each time.
    private final Set<Uri> saved = new HashSet<>();
    // Notification id to "title | text" as printed last time; a TreeMap, so ids print in ascending
    // order. printNews replaces it wholesale with the current state.
    private Map<Integer, String> shown = new TreeMap<>();
    // How many recorded Dart calls have been printed; the recorded list only grows, so this index
    // marks where the new ones start.
    private int dartPrinted;
    private MediaTestHost.FakeMediaStore store;
    private MainActivity activity;

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property debuggable and is true only for the text
        // "true", ignoring case.
        play(System.getProperty("calls", ""), System.getProperty("intent", ""), Boolean.getBoolean("debuggable"));
    }

    /** Runs the start; returns each channel call's reply (a ChannelError for an error reply). */
    static List<Object> play(String calls, String intent, boolean debuggable) throws Exception {
        // A fresh Start for each play, so replied values, printed counts and notification state
        // never carry over from one script to the next.
        return new Start().run(calls, intent, debuggable);
    }

    private List<Object> run(String calls, String intent, boolean debuggable) throws Exception {
        // Set on the shared ApplicationInfo before launch, so the activity sees a debuggable build
        // from its first create.
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        String apk = System.getProperty("apk", "");
        // Described before launch, so the app can read the archive as soon as the activity starts.
        if (!apk.isEmpty()) {
            describeUpdateArchive(app, Integer.parseInt(apk));
        }
        // Each entry is "cachePath=sourceFile"; an entry without '=' or starting with '=' is
        // skipped, so an empty property does nothing. For example "apk_updates/x.apk=/tmp/x.apk"
        // copies /tmp/x.apk to <cache>/apk_updates/x.apk, making parent folders and overwriting
        // any file already there.
        for (String entry : System.getProperty("cached", "").split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                File target = new File(app.getCacheDir(), entry.substring(0, eq).trim());
                target.getParentFile().mkdirs();
                Files.copy(Paths.get(entry.substring(eq + 1).trim()), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Installed before launch, so the app's media writes land in the fake store that printNews
        // reads.
        store = MediaTestHost.installMediaStore();
        // The manifest's receiver, as Android would deliver broadcasts to it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        app.registerReceiver(new InboxAlarmReceiver(), filter, Context.RECEIVER_EXPORTED);
        // An empty intent property launches with no explicit intent.
        activity = TestHost.launch(intent.isEmpty() ? null : toIntent(new JSONObject(intent)));
        System.out.println("launched MainActivity");
        // Prints what the launch itself produced, so the first entry's output holds only that
        // entry's effects.
        printNews();
        List<Object> replies = new ArrayList<>();
        for (String entry : calls.split(";")) {
            // The first word names the event or channel and the rest is its argument: "a/b get
            // {...}" splits into "a/b" and "get {...}". Empty entries, as from a trailing ';', are
            // skipped.
            String[] parts = entry.trim().split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1].trim() : "";
            if (parts[0].isEmpty()) {
                continue;
            }
            // Only channel calls add to replies, so the returned list has one element per channel
            // call, in order, and host events leave no trace in it.
            if (!hostEvent(parts[0], rest)) {
                replies.add(call(parts[0], rest));
            }
            printNews();
        }
        return replies;
    }

    private Object call(String channel, String rest) throws JSONException {
        // rest is "method json"; with no JSON the method is called with null arguments.
        String[] parts = rest.split("\\s+", 2);
        // Placeholders are replaced before parsing, so a substituted value lands inside the JSON
        // text itself.
        Object args = parts.length > 1 ? fromJson(new JSONTokener(substitute(parts[1])).nextValue()) : null;
        try {
            Object reply = TestHost.call(activity, channel, parts[0], args);
            System.out.println("reply " + channel + " " + parts[0] + ": " + toJson(reply));
            // Only String values of a map reply are kept for $name in later entries; numbers,
            // lists and nested maps are not.
            if (reply instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) reply).entrySet()) {
                    if (entry.getValue() instanceof String) {
                        replied.put(String.valueOf(entry.getKey()), (String) entry.getValue());
                    }
                }
            }
            return reply;
        } catch (TestHost.ChannelError e) {
            System.out.println("error " + channel + " " + parts[0] + ": " + e.code + " " + e.message);
            // An error reply is printed and returned rather than thrown, so the script goes on and
            // the caller of play can assert on it.
            return e;
        }
    }

    private String substitute(String json) {
        Matcher name = NAME.matcher(json);
        StringBuffer out = new StringBuffer();
        while (name.find()) {
            // $cache gives the cache folder path and any other name comes from replied; an unknown
            // name stays as the literal $name text. Replied values are escaped so they stay valid
            // inside a JSON string: with path = C:\x, "$path" becomes "C:\\x". quoteReplacement
            // keeps backslashes and $ literal in appendReplacement.
            String value = name.group(1).equals("cache") ? app.getCacheDir().getPath() : replied.get(name.group(1));
            name.appendReplacement(out, Matcher.quoteReplacement(value == null ? name.group() : escape(value)));
        }
        return name.appendTail(out).toString();
    }

    /** Runs a host event; false when the entry is a channel call. */
    private boolean hostEvent(String event, String arg) throws Exception {
        switch (event) {
            case "intent":
                // Delivered to the activity that is already running, through onNewIntent, instead
                // of launching another.
                TestHost.launched.newIntent(toIntent(new JSONObject(substitute(arg))));
                break;
            case "tap":
                tap(Integer.parseInt(arg));
                break;
            case "network":
                TestHost.defaultNetwork(arg.equals("on"));
                break;
            case "resume":
                // Pausing and then resuming runs the activity's onPause and onResume, as when the
                // user comes back from another screen.
                TestHost.launched.pause().resume();
                break;
            case "allowInstalls":
                // From here on, the package manager reports that the app may request package
                // installs.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "token":
                startPushService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", arg));
                break;
            case "push": {
                // Each key becomes a string extra on the message intent, read with getString.
                JSONObject data = new JSONObject(arg);
                Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.putExtra(key, data.getString(key));
                }
                startPushService(message);
                break;
            }
            case "broadcast":
                app.sendBroadcast(new Intent(arg));
                break;
            case "wait":
                // Runs for the given wall-clock milliseconds. Each 20 ms step advances the
                // looper's clock by 20 ms, runs the started services and prints news, so delayed
                // work due in that span fires. For example, "wait 100" takes about five steps, or
                // fewer if printing is slow.
                for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    TestHost.runStartedServices();
                    printNews();
                    Thread.sleep(20);
                }
                break;
            default:
                return false;
        }
        // trim drops the trailing space when arg is empty, as for "resume".
        System.out.println(("host " + event + " " + arg).trim());
        return true;
    }

    /** Started as FCM starts the messaging service. */
    private static void startPushService(Intent intent) {
        // Builds a new service instance for each push or token, creates it and gives it one start
        // command with start id 1. The instance is not kept, unlike the services that
        // TestHost.runStartedServices keeps.
        Robolectric.buildService(PmFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The user taps the notification: its content intent goes where Android sends it; auto-cancel removes it. */
    private void tap(int id) throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Notifications with another id or with no content intent are passed over; if none
            // matches, the message below is printed.
            if (posted.getId() != id || notification.contentIntent == null) {
                continue;
            }
            // Auto-cancel is applied before the intent is delivered, so the next printNews reports
            // the notification as removed.
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(posted.getTag(), id);
            }
            Intent target = shadowOf(notification.contentIntent).getSavedIntent();
            // An intent for MainActivity goes to the running activity as a new intent instead of
            // starting another instance; any other target is sent through the PendingIntent.
            if (target.getComponent() != null && target.getComponent().getClassName().equals(MainActivity.class.getName())) {
                TestHost.launched.newIntent(new Intent(target));
            } else {
                notification.contentIntent.send();
            }
            return;
        }
        System.out.println("no notification " + id + " to tap");
    }

    /** Prints what reached Dart and what the device shows since the last time. */
    private void printNews() {
        // Drains the main looper first, so posted work has run before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object[]> calls = TestHost.dartCalls(activity);
        // dartPrinted persists across calls, so each recorded Dart call prints once.
        for (; dartPrinted < calls.size(); dartPrinted++) {
            Object[] call = calls.get(dartPrinted);
            System.out.println("dart <- " + call[0] + " " + call[1] + " " + toJson(call[2]));
        }
        Map<Integer, String> now = new TreeMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            // A missing title or text prints as null.
            now.put(posted.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            // New ids and ids whose title or text changed are printed; an unchanged notification
            // stays silent.
            if (!entry.getValue().equals(shown.get(entry.getKey()))) {
                System.out.println("notification " + entry.getKey() + " " + entry.getValue());
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("notification " + id + " removed");
            }
        }
        shown = now;
        Intent started;
        // getNextStartedActivity consumes each recorded start, so each started activity prints
        // once.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println(describe(started));
        }
        // The rows map is scanned while holding its lock, so writers that lock it cannot change it
        // mid-scan.
        synchronized (store.rows) {
            for (Map.Entry<Uri, ContentValues> row : store.rows.entrySet()) {
                Integer pending = row.getValue().getAsInteger(MediaStore.MediaColumns.IS_PENDING);
                // A row prints once, when it is first seen with IS_PENDING absent or 0; a row that
                // is still pending is checked again at the next printNews.
                if ((pending == null || pending == 0) && saved.add(row.getKey())) {
                    String folder = row.getValue().getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
                    // The relative path gets exactly one trailing slash: "Download//" and
                    // "Download" both give "Download/". The size is the length of the file the
                    // fake store keeps for the row.
                    System.out.println("saved " + (folder == null ? "" : folder.replaceAll("/*$", "/"))
                            + row.getValue().getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " " + store.file(row.getKey()).length() + " bytes");
                }
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder("activity ").append(intent.getAction());
        if (intent.getData() != null) {
            out.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            out.append(' ').append(intent.getType());
        }
        // The permission names carried by a permission-request intent, so a permission prompt
        // prints with the permissions it asks for.
        String[] permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (permissions != null) {
            out.append(' ').append(String.join(" ", permissions));
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser prints its title and the text of the share intent it wraps; a missing
            // value prints as "null".
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            out.append(" title ").append(quote(String.valueOf(intent.getCharSequenceExtra(Intent.EXTRA_TITLE))))
                    .append(" text ").append(quote(String.valueOf(shared.getCharSequenceExtra(Intent.EXTRA_TEXT))));
        }
        return out.toString();
    }

    /** What a device's package manager would read from the update's archive (GUIDE §7). */
    private static void describeUpdateArchive(Application app, int versionCode) throws IOException {
        PackageManager pm = app.getPackageManager();
        // One signing info with a fixed signature is set on both the installed package and the
        // archive, so the two look signed alike.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature("0102")});
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signingInfo = signing;
        // Registered for this exact canonical path; for example, version 42 gives
        // <cache>/apk_updates/tellerio_v42.apk.
        File archive = new File(app.getCacheDir(), "apk_updates/tellerio_v" + versionCode + ".apk");
        shadowOf(pm).setPackageArchiveInfo(archive.getCanonicalPath(), info);
    }

    private static Intent toIntent(JSONObject json) throws JSONException {
        // Every launch or new intent built here is explicit for MainActivity; with no action given
        // it is ACTION_MAIN.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setAction(json.optString("action", Intent.ACTION_MAIN));
        // setDataAndType is needed when both are given, because setData and setType each clear the
        // other.
        if (json.has("data") && json.has("type")) {
            intent.setDataAndType(Uri.parse(json.getString("data")), json.getString("type"));
        } else if (json.has("data")) {
            intent.setData(Uri.parse(json.getString("data")));
        } else if (json.has("type")) {
            intent.setType(json.getString("type"));
        }
        // optInt gives 0 when flags is missing, which adds no flags.
        intent.addFlags(json.optInt("flags"));
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                // EXTRA_STREAM holds a single Uri or, when given as an array, a list of Uris, as a
                // multi-item share sends.
                if (key.equals(Intent.EXTRA_STREAM) && value instanceof JSONArray) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        uris.add(Uri.parse(((JSONArray) value).getString(i)));
                    }
                    intent.putParcelableArrayListExtra(key, uris);
                } else if (key.equals(Intent.EXTRA_STREAM)) {
                    intent.putExtra(key, Uri.parse(value.toString()));
                } else {
                    // A one-entry Bundle, so each extra is typed by its JSON value: whole numbers
                    // become int or long, true and false become boolean, and anything else, such
                    // as 1.5 or nested JSON, becomes its string form.
                    Bundle one = new Bundle();
                    if (value instanceof Integer) {
                        one.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        one.putLong(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        one.putBoolean(key, (Boolean) value);
                    } else {
                        one.putString(key, value.toString());
                    }
                    intent.putExtras(one);
                }
            }
        }
        return intent;
    }

    /** JSON text to the values a method channel carries (Map, List, String, Integer/Long, Double, Boolean, null). */
    private static Object fromJson(Object json) throws JSONException {
        // Recurses through objects and arrays; scalars pass through as org.json parsed them, and
        // JSON null becomes Java null.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String toJson(Object value) {
        // Byte arrays print only their length, for example <3 bytes>, which keeps binary replies
        // short.
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // out.length() > 1 holds once an entry has been written, so separators go only
                // between entries.
                out.append(out.length() > 1 ? ", " : "").append(quote(String.valueOf(entry.getKey())))
                        .append(": ").append(toJson(entry.getValue()));
            }
            return out.append("}").toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? ", " : "").append(toJson(item));
            }
            return out.append("]").toString();
        }
        // Strings are quoted and escaped; numbers, booleans and null print through String.valueOf.
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    private static String quote(String text) {
        return '"' + escape(text) + '"';
    }

    private static String escape(String text) {
        // Backslashes are doubled first, so the backslashes then added before quotes and newlines
        // are not doubled again. Other control characters are left as they are.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
