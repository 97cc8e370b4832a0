/*
 * Checks push message handling through FcmService. It confirms that FCM is the provider with a
 * token and that a new token from the service reaches PushManager. Delivered messages must be
 * shown as notification id 3 and stored unless their time-to-live has already run out.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selrovio.barometer.message.FcmService;
import com.selrovio.barometer.message.PushManager;
import com.selrovio.barometer.message.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Builds the FCM messaging intent with title, text, TTL in seconds and send time in
     * milliseconds, and runs it through a started FcmService. AppHost.idle then lets any posted
     * work finish.
     */
    static void deliver(String title, String text, int ttlSeconds, long sentTime) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(AppHost.app(), FcmService.class)
                .putExtra("title", title).putExtra("notification", text)
                .putExtra("google.ttl", ttlSeconds).putExtra("google.sent_time", sentTime);
        Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1);
        AppHost.idle();
    }

    @Test
    public void aValidMessageIsNotifiedAndStoredAnExpiredOneIsDropped() {
        AppHost.start();
        assertEquals("FCM", PushManager.getProviderName());
        assertNotNull(PushManager.getProviderToken());
        // A token given to the registered service reaches the push manager.
        Robolectric.buildService(FcmService.class).create().get().onNewToken("token-from-the-service");
        assertEquals("token-from-the-service", PushManager.getProviderToken());

        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sent two hours ago with a 60 s TTL, the message has expired, so no notification 3 is
        // posted.
        deliver("Old news", "gone", 60, System.currentTimeMillis() - 2 * 3600000L);
        assertNull(shadowOf(manager).getNotification(3));

        // A one-hour TTL sent now is still valid.
        deliver("Storm ahead", "Pressure is falling fast", 3600, System.currentTimeMillis());
        Notification shown = shadowOf(manager).getNotification(3);
        assertNotNull(shown);
        // The notification goes on the "Channel_FCM" channel, with the message title and text as
        // content.
        assertEquals("Channel_FCM", shown.getChannelId());
        assertEquals("Storm ahead", shadowOf(shown).getContentTitle().toString());
        assertEquals("Pressure is falling fast", shadowOf(shown).getContentText().toString());
        // The stored message is this one, not the expired one sent before it.
        assertEquals("Storm ahead", PushMessage.loadStored().title);
    }
}
