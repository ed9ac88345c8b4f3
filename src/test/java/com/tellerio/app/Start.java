package com.tellerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * Starts the app under Robolectric and plays the Dart side (GUIDE §7). System properties:
 * <ul>
 * <li>calls: "channel method {json args}" entries separated by ';', sent in order; each reply is printed;</li>
 * <li>intent: launch intent as JSON {"action", "data", "type", "flags", "extras": {key: string / number /
 * boolean, "android.intent.extra.STREAM": uri or [uris]}};</li>
 * <li>push: a push message's data as a JSON object of strings, delivered to PmFirebaseMessagingService after
 * the calls;</li>
 * <li>broadcast: an action broadcast to InboxAlarmReceiver after that;</li>
 * <li>debuggable: true to run as a debuggable build;</li>
 * <li>apk: an update's version code: the host's package manager reads that update's archive as this package at
 * that version, signed as the installed app, and the app may request installs.</li>
 * </ul>
 * Every call the app makes to Dart is printed as "dart <- channel method args".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchivePackageManager.class)
public class Start {

    @Test
    public void start() throws Exception {
        play(System.getProperty("calls", ""), System.getProperty("intent", ""), System.getProperty("push", ""),
                System.getProperty("broadcast", ""), Boolean.getBoolean("debuggable"));
    }

    /** Runs the start; returns each call's reply (a ChannelError for an error reply). */
    static List<Object> play(String calls, String intent, String push, String broadcast, boolean debuggable) throws JSONException, IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        String apk = System.getProperty("apk", "");
        if (!apk.isEmpty()) {
            describeUpdateArchive(app, Integer.parseInt(apk));
        }
        MainActivity activity = TestHost.launch(intent.isEmpty() ? null : toIntent(new JSONObject(intent)));
        System.out.println("launched MainActivity");
        int[] printed = {0};
        printDartCalls(activity, printed);
        List<Object> replies = new ArrayList<>();
        for (String entry : calls.split(";")) {
            String[] parts = entry.trim().split("\\s+", 3);
            if (parts[0].isEmpty()) {
                continue;
            }
            Object args = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            Object reply;
            try {
                reply = TestHost.call(activity, parts[0], parts[1], args);
                System.out.println("reply " + parts[0] + " " + parts[1] + ": " + toJson(reply));
            } catch (TestHost.ChannelError e) {
                reply = e;
                System.out.println("error " + parts[0] + " " + parts[1] + ": " + e.code + " " + e.message);
            }
            replies.add(reply);
            printDartCalls(activity, printed);
        }
        if (!push.isEmpty()) {
            JSONObject data = new JSONObject(push);
            Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.putExtra(key, data.getString(key));
            }
            Robolectric.buildService(PmFirebaseMessagingService.class, message).create().startCommand(0, 1);
            System.out.println("push delivered");
            settle(activity, printed);
        }
        if (!broadcast.isEmpty()) {
            // The manifest's receiver, as Android would deliver the broadcast to it.
            app.registerReceiver(new InboxAlarmReceiver(), new IntentFilter(broadcast), Context.RECEIVER_EXPORTED);
            app.sendBroadcast(new Intent(broadcast));
            System.out.println("broadcast " + broadcast + " sent");
            settle(activity, printed);
        }
        return replies;
    }

    /** What a device's package manager would read from the update's archive (GUIDE §7). */
    private static void describeUpdateArchive(Application app, int versionCode) throws IOException {
        PackageManager pm = app.getPackageManager();
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature("0102")});
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        shadowOf(pm).setCanRequestPackageInstalls(true);
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signingInfo = signing;
        File archive = new File(app.getCacheDir(), "apk_updates/tellerio_v" + versionCode + ".apk");
        shadowOf(pm).setPackageArchiveInfo(archive.getCanonicalPath(), info);
    }

    /** Lets background work of a push or broadcast finish for a moment, printing what reaches Dart. */
    private static void settle(MainActivity activity, int[] printed) {
        TestHost.idleUntil(() -> false, 1500);
        printDartCalls(activity, printed);
    }

    private static void printDartCalls(MainActivity activity, int[] printed) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Object[]> calls = TestHost.dartCalls(activity);
        for (; printed[0] < calls.size(); printed[0]++) {
            Object[] call = calls.get(printed[0]);
            System.out.println("dart <- " + call[0] + " " + call[1] + " " + toJson(call[2]));
        }
    }

    private static Intent toIntent(JSONObject json) throws JSONException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setAction(json.optString("action", Intent.ACTION_MAIN));
        if (json.has("data") && json.has("type")) {
            intent.setDataAndType(Uri.parse(json.getString("data")), json.getString("type"));
        } else if (json.has("data")) {
            intent.setData(Uri.parse(json.getString("data")));
        } else if (json.has("type")) {
            intent.setType(json.getString("type"));
        }
        intent.addFlags(json.optInt("flags"));
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                if (key.equals(Intent.EXTRA_STREAM) && value instanceof JSONArray) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        uris.add(Uri.parse(((JSONArray) value).getString(i)));
                    }
                    intent.putParcelableArrayListExtra(key, uris);
                } else if (key.equals(Intent.EXTRA_STREAM)) {
                    intent.putExtra(key, Uri.parse(value.toString()));
                } else {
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
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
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
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
