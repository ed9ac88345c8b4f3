// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService (its push
// server can't be had): a Service the host starts as FCM would. ACTION_MESSAGE delivers the intent's string
// extras as a RemoteMessage to onMessageReceived; ACTION_NEW_TOKEN delivers the "token" extra to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                FirebaseMessaging.getInstance().issued(intent.getStringExtra("token"));
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_MESSAGE.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
