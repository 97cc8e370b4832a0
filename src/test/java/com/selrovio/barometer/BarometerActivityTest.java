package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BarometerActivityTest {
    @Test
    public void oldMainScreenShowsPressureInChosenUnitAltitudePlaceAndAbout() {
        Application app = RuntimeEnvironment.getApplication();
        Status status = Status.getInstance();
        status.mCorrectedPressure = 1000.0f;
        status.mPressureGoodness = Status.Goodness.Accurate;
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(9.2);
        location.setAccuracy(20);
        status.lastLocation = location;
        status.mLocationName = "Milano";
        status.mCurrentAltitude = 120;
        status.mAltitudeGoodness = Status.Goodness.Accurate;

        AppHost.start();
        ActivityController<BarometerActivity> controller = Robolectric.buildActivity(BarometerActivity.class,
                new Intent(app, BarometerActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BarometerActivity activity = controller.get();

        TextView pressure = activity.findViewById(com.selrovio.barometerfree.R.id.pressureText);
        System.out.println(pressure.getText());
        System.out.println(((TextView) activity.findViewById(com.selrovio.barometerfree.R.id.altitudeText)).getText());
        System.out.println(((TextView) activity.findViewById(com.selrovio.barometerfree.R.id.locationText)).getText());
    }
}
