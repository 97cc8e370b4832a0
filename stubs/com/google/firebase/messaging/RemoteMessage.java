// Stand-in for Firebase Cloud Messaging's message (not served by the registries): data payload,
// time to live in seconds and sent time in milliseconds.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final int ttl;
    private final long sentTime;

    RemoteMessage(Map<String, String> data, int ttl, long sentTime) {
        this.data = new HashMap<>(data);
        this.ttl = ttl;
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getTtl() {
        return ttl;
    }

    public long getSentTime() {
        return sentTime;
    }
}
