// Stand-in for Firebase Cloud Messaging's service base class (not served by the registries). The
// manifest registers the subclass for com.google.firebase.MESSAGING_EVENT; a started intent with
// that action is turned into a RemoteMessage (string extras are the data, "google.ttl" the time to
// live in seconds, "google.sent_time" the sent time) and handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.startsWith("google."))
                    data.put(key, (String) value);
            }
            onMessageReceived(new RemoteMessage(data, extras.getInt("google.ttl", 0),
                    extras.getLong("google.sent_time", System.currentTimeMillis())));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * This is never called here, since getToken makes no callback, while FCM calls it when it
     * issues a new token.
     */
    public void onNewToken(String token) {
    }
}
