/*
 * Wraps the platform NotificationChannel constructor in one static method that passes id, name and
 * importance straight through.
 */
package com.selrovio.barometer;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
