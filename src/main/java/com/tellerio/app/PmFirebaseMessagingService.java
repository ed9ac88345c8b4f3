/*
 * Receives Firebase Cloud Messaging tokens and data messages. Tokens go to the companion. Each
 * inbox_message either shows a notification or, when that conversation is open in the foreground,
 * is recorded once under a lock and triggers a background delivery task. After that it calls an
 * optional foreground wake listener. For a positive message id it then POSTs the id to the
 * server's delivered endpoint, using the stored token and base URL. The "pm_native_notify"
 * preferences (activePartnerId, userId, baseUrl) and NotifyHelper's lock and flags are shared with
 * other code.
 */
package com.tellerio.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Charsets;
import unnamed.Closeables;
import unnamed.DeliveryRunnable;
import unnamed.EqualityUtils;
import unnamed.NotifyCompanion;
import unnamed.NotifyHelper;
import unnamed.NullableUtils;
import unnamed.NumberUtils;
import unnamed.StringUtils;
import unnamed.WakeListener;

public final class PmFirebaseMessagingService extends FirebaseMessagingService {
    public static final NotifyCompanion Companion = new NotifyCompanion();
    private static final String PREFS_NAME = "pm_native_notify";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    public static final ExecutorService registerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a listener set on another thread is seen here; the handler copies it to a local
     * before the null check and call.
     */
    static volatile WakeListener onForegroundMessageWake;

    public static final WakeListener getOnForegroundMessageWake() {
        return onForegroundMessageWake;
    }

    @Override
    public void onNewToken(String token) {
        token.getClass();
        super.onNewToken(token);
        NotifyCompanion.storeToken(getApplicationContext(), token, 8000);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getClass();
        super.onMessageReceived(message);
        Context appCtx = getApplicationContext();
        // Messages are dropped unless a stored token is non-empty and the data payload has
        // entries.
        if (NotifyHelper.getToken(appCtx).length() > 0) {
            Map<String, String> payload = message.getData();
            if (!payload.isEmpty()) {
                String type = payload.get("type");
                // A missing type counts as an inbox message; any other explicit type ends
                // processing here.
                if (type == null) {
                    type = "inbox_message";
                }

                if (!type.equals("inbox_message")) {
                    return;
                }

                String msgIdRaw = payload.get("msg_id");
                Integer parsed;
                int msgId;
                // "42" gives 42; a missing or non-numeric value gives 0. An id of 0 skips both the
                // duplicate check and the delivery report below.
                if (msgIdRaw != null && (parsed = NumberUtils.toIntOrNull(msgIdRaw)) != null) {
                    msgId = parsed;
                } else {
                    msgId = 0;
                }

                String partnerIdRaw = payload.get("partner_id");
                int partnerId;
                if (partnerIdRaw != null && (parsed = NumberUtils.toIntOrNull(partnerIdRaw)) != null) {
                    partnerId = parsed;
                } else {
                    partnerId = 0;
                }

                String senderNameRaw = payload.get("sender_name");
                String senderName;
                // Null or blank names fall back to "Classmate", and a null or blank preview falls
                // back to a fixed text. A missing avatar becomes "".
                if (senderNameRaw != null && !StringUtils.isBlank(senderNameRaw)) {
                    senderName = senderNameRaw;
                } else {
                    senderName = "Classmate";
                }

                String senderAvatar = payload.get("sender_avatar");
                if (senderAvatar == null) {
                    senderAvatar = "";
                }

                String preview = payload.get("preview");
                if (preview == null || StringUtils.isBlank(preview)) {
                    preview = "Sent you a message";
                }

                // Only exactly "1" or "true" mark a request; "TRUE" or "yes" give false.
                boolean isRequest = Closeables.equal(payload.get("is_request"), "1") || Closeables.equal(payload.get("is_request"), "true");
                int activePartnerId = this.getApplicationContext().getSharedPreferences("pm_native_notify", Context.MODE_PRIVATE).getInt("activePartnerId", 0);
                handled: {
                    // Partner 0 never matches, so messages without a partner id always go to the
                    // notification branch.
                    if (NotifyHelper.appForeground && partnerId > 0 && activePartnerId == partnerId) {
                        Context ctx = this.getApplicationContext();
                        if (msgId > 0) {
                            SharedPreferences prefs = ctx.getSharedPreferences("pm_native_notify", Context.MODE_PRIVATE);
                            int userId = prefs.getInt("userId", 0);

                            // The check and the save happen under one lock so two threads cannot
                            // both record the same id. An id already recorded skips the delivery
                            // task, but the wake call and the delivery report below still run.
                            synchronized (NotifyHelper.lock) {
                                if (NotifyHelper.isAlreadyNotified(prefs, msgId)) {
                                    break handled;
                                }

                                NotifyHelper.saveNotified(prefs, userId, EqualityUtils.listOf(msgId));
                            }
                        }

                        NotifyHelper.executor.execute(new DeliveryRunnable(ctx.getApplicationContext(), 0));
                    } else {
                        Context ctx = this.getApplicationContext();
                        NotifyHelper.showInboxNotification(ctx, msgId, partnerId, senderName, senderAvatar, preview, isRequest);
                    }
                }

                // The listener is called only while the app is in the foreground, and any
                // exception it throws is ignored.
                if (NotifyHelper.appForeground) {
                    try {
                        WakeListener wake = onForegroundMessageWake;
                        if (wake != null) {
                            wake.invoke(partnerId, msgId);
                        }
                    } catch (Throwable e) {
                    }
                }

                if (msgId > 0) {
                    Context ctx = this.getApplicationContext();
                    String baseUrl = "https://inbox.example";
                    if (msgId > 0) {
                        SharedPreferences prefs = ctx.getSharedPreferences("pm_native_notify", Context.MODE_PRIVATE);
                        String tok = NotifyHelper.getToken(ctx);
                        if (tok.length() != 0) {
                            String baseUrlRaw = prefs.getString("baseUrl", "https://inbox.example");
                            String trimmed;
                            if (baseUrlRaw == null) {
                                trimmed = null;
                            } else {
                                trimmed = StringUtils.trim(baseUrlRaw).toString();
                            }

                            if (trimmed == null) {
                                trimmed = "";
                            }

                            if (trimmed.length() != 0) {
                                baseUrl = trimmed;
                            }

                            if (NotifyHelper.isValidBaseUrl(ctx, baseUrl)) {
                                Iterable queue = EqualityUtils.listOf(msgId);
                                ArrayList<Object> filtered = new ArrayList<>();

                                // Keeps positive ids only. Here the list holds just msgId, which
                                // is already known to be positive, so it always yields one
                                // element.
                                for (Object element : queue) {
                                    if (((Number) element).intValue() > 0) {
                                        filtered.add(element);
                                    }
                                }

                                List ids = NullableUtils.copyList(filtered);
                                if (!ids.isEmpty() && tok.length() != 0) {
                                    HttpURLConnection conn;
                                    byte[] bodyBytes;
                                    try {
                                        String endpoint;
                                        if (baseUrl.endsWith("/")) {
                                            endpoint = baseUrl + "api/inbox/delivered?bg=1";
                                        } else {
                                            endpoint = baseUrl + "/api/inbox/delivered?bg=1";
                                        }

                                        JSONObject body = new JSONObject();
                                        JSONArray arr = new JSONArray();

                                        for (Object id : ids) {
                                            arr.put(((Number) id).intValue());
                                        }

                                        // The body looks like {"message_ids":[42]}, sent as UTF-8.
                                        body.put("message_ids", arr);
                                        bodyBytes = body.toString().getBytes(Charsets.UTF_8);
                                        conn = (HttpURLConnection) new URL(endpoint).openConnection();
                                        conn.setRequestMethod("POST");
                                        // A redirect is not followed; its 3xx code falls into the
                                        // non-2xx branch below. Connect and read are each capped
                                        // at 4 s, because this call blocks the thread running
                                        // onMessageReceived.
                                        conn.setInstanceFollowRedirects(false);
                                        conn.setDoOutput(true);
                                        conn.setConnectTimeout(4000);
                                        conn.setReadTimeout(4000);
                                        conn.setRequestProperty("Authorization", "Bearer " + tok);
                                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                        conn.setRequestProperty("Accept", "application/json");
                                        conn.setRequestProperty("X-PM-Background", "1");
                                        // The fixed length is the UTF-8 byte count, not the
                                        // character count, so non-ASCII text does not break the
                                        // declared length.
                                        conn.setFixedLengthStreamingMode(bodyBytes.length);
                                    } catch (Throwable e) {
                                        // Any failure while building the request, such as a
                                        // malformed URL, drops the report without retrying.
                                        return;
                                    }

                                    try {
                                        OutputStream os = conn.getOutputStream();
                                        try {
                                            os.write(bodyBytes);
                                        } catch (Throwable e) {
                                            // Closes the stream with the write error as primary
                                            // and rethrows it. The outer catch swallows it, and
                                            // disconnect below still runs.
                                            Closeables.closeSuppressed(os, e);
                                            throw e;
                                        }

                                        os.close();
                                        int code = conn.getResponseCode();

                                        try {
                                            // The response body is never read. The stream for 2xx
                                            // or the error stream otherwise is only closed, and
                                            // the error stream may be null.
                                            InputStream responseStream = 200 <= code && code < 300 ? conn.getInputStream() : conn.getErrorStream();
                                            if (responseStream != null) {
                                                responseStream.close();
                                            }
                                        } catch (Throwable e) {
                                        }
                                    } catch (Throwable e) {
                                    }

                                    try {
                                        // Runs whether the write or the response step succeeded or
                                        // failed.
                                        conn.disconnect();
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
