package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Test
    public void explore() {
        AppHost.prepareDevice(true);
        AppHost.createService();
        AppHost.service.withIntent(new Intent(AppHost.app(), BarometerService.class).setAction("intent_start")).startCommand(0, 1);
        AppHost.idle();
        AppHost.sendLocation(45.46, 9.19, 20);
        AppHost.sendPressure(1000f);
        AppHost.waitFor(() -> Status.getInstance().getAirportCollection() != null && !Float.isNaN(Status.getInstance().mCurrentAltitude), 15000);
        Status status = Status.getInstance();
        System.out.println("mode=" + BarometerService.getServiceStatus().mode + " raw=" + status.mRawMeasuredPressure + " corrected=" + status.mCorrectedPressure + " msl=" + status.mSeaLevelPressure + " alt=" + status.mCurrentAltitude + " " + status.mAltitudeGoodness + " loc=" + status.lastLocation);
        System.out.println("airports=" + status.getAirportCollection().getAirportCount() + " named=" + status.getAirportCollection().getNamedAirports().size() + " weather=" + status.getWeatherData() + " src=" + status.mCurrentAltitudeSource);
        System.out.println("samples=" + PressureStats.getInstance().getSamples().size());
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notifications=" + shadowOf(nm).getAllNotifications().size());
        System.out.println("warnings=" + status.mWarnings);
    }
}
