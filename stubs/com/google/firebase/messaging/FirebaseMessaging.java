// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (its token server
// can't be had): issues this installation's push token through a real play-services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** Set by the host to make token requests fail (as with no network); null lets them succeed. */
    public static volatile Exception tokenFailure;

    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A new token the server issued (delivered to the messaging service as well). */
    synchronized void issued(String newToken) {
        token = newToken;
    }

    /** The token issued last; on first request, a new one. */
    public synchronized Task<String> getToken() {
        Exception failure = tokenFailure;
        if (failure != null) {
            return Tasks.forException(failure);
        }
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }
}
