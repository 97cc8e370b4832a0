/*
 * Checks that a service started and bound with "intent_start" measures continuously in the
 * foreground. Location and pressure must reach Status, and the reading must be kept as a
 * PressureStats sample. Destroying the service must release its wake lock.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Test
    public void boundServiceMeasuresInTheForegroundAndKeepsSamples() {
        AppHost.prepareDevice(true);
        // The user has let the app run in the background, so it may measure in the foreground.
        PowerManager power = (PowerManager) AppHost.app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(AppHost.app().getPackageName(), true);
        AppHost.createService();
        // The start action comes after the service is created and before any readings are sent.
        AppHost.service.withIntent(new Intent(AppHost.app(), BarometerService.class).setAction("intent_start")).startCommand(0, 1);
        AppHost.sendLocation(45.46, 9.19, 20);
        AppHost.sendPressure(1000f);

        assertEquals(BarometerService.Mode.Continuous, BarometerService.getServiceStatus().mode);
        Status status = Status.getInstance();
        assertEquals(1000f, status.mRawMeasuredPressure, 1e-4);
        assertEquals(45.46, status.lastLocation.getLatitude(), 1e-6);
        // One pressure reading gives exactly one kept sample, holding the raw 1000 hPa.
        assertEquals(1, PressureStats.getInstance().getSamples().size());
        assertEquals(1000f, PressureStats.getInstance().getSamples().get(0).getPressure_hPa(), 1e-4);

        BarometerService service = AppHost.service.get();
        // The foreground notification uses id 1 on the "Channel_Barometer" channel.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Channel_Barometer", notification.getChannelId());
        assertTrue(BarometerService.isServiceForeground());

        // Destroyed while measuring, the service lets the device sleep again.
        PowerManager.WakeLock wakeLock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        AppHost.service.destroy();
        assertFalse(wakeLock.isHeld());
    }
}
