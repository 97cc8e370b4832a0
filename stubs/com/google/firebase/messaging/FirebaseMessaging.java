// Stand-in for Firebase Cloud Messaging (not served by the registries). There is no push backend:
// topics are kept for this process, and the registration token is made here once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Set<String> topics = new HashSet<>();
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // Any topic string is accepted here, while FCM rejects names outside its allowed pattern.
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<String> getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }
}
