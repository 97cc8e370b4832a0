/*
 * Drives the older BarometerActivity screen from start to finish. A service is fed a sample
 * history, a pressure and a fix, and the activity is built only after the altitude and place name
 * have settled. The test then checks the pressure, altitude and place texts, switches the unit
 * spinner and waits for the trend icon. Last, it taps Renew and opens About. DeviceGeocoder is
 * installed as a shadow and answers every lookup with Milano.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import com.selrovio.barometerfree.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class BarometerActivityTest {
    private static String text(BarometerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void oldMainScreenShowsPressureInTheChosenUnitAltitudePlaceTrendAndAbout() {
        DeviceGeocoder.locality = "Milano";
        AppHost.prepareDevice(true);
        AppHost.createService();
        long now = System.currentTimeMillis();
        // Sample i is stamped 3.5, 2.5, 1.5 and 0.5 hours ago, with local 997 to 1000 and
        // sea-level 1015 to 1018.
        for (int i = 0; i < 4; i++)   // rising by 1 hPa an hour
            AppHost.addSample(now - (3 - i) * 3600000L - 1800000L, 997f + i, 1015f + i);
        AppHost.sendPressure(1000f);
        AppHost.sendLocation(45.46, 9.19, 20);
        // The elevation answer and the geocoded name arrive separately, so both are polled for up
        // to 15 s.
        assertTrue(AppHost.waitFor(() -> Status.getInstance().mAltitudeGoodness != Status.Goodness.Invalid
                && "Milano".equals(Status.getInstance().mLocationName), 15000));
        // Sent again after the altitude became valid, so this is the reading that gets reduced to
        // sea level with it.
        AppHost.sendPressure(1000f);

        // Built only after Status holds the altitude and the name, so the screen starts with them
        // already known.
        ActivityController<BarometerActivity> controller = Robolectric.buildActivity(BarometerActivity.class,
                new Intent(AppHost.app(), BarometerActivity.class)).setup();
        BarometerActivity activity = controller.get();
        AppHost.idle();
        // The screen shows the sea-level pressure: 1000 hPa measured at the tile's 152 m.
        float seaLevel = Status.getInstance().getBestPressure();
        assertEquals(1018f, seaLevel, 0.5f);
        // The expected text is rebuilt from Status: the value is rounded to one decimal first,
        // then formatted with %.1f.
        assertEquals(String.format("%.1f hPa \u25BC", Math.round(seaLevel * 10) / 10f), text(activity, R.id.pressureText));
        assertEquals("152 m.", text(activity, R.id.altitudeText));
        assertEquals("Milano", text(activity, R.id.locationText));

        ((Spinner) activity.findViewById(R.id.pressure_spinner)).setSelection(1);
        AppHost.idle();
        // Position 1 of the unit spinner is mmHg: for 1018 hPa, 1018 × 0.7500617 ≈ 763.6 mmHg.
        assertEquals(String.format("%.1f mmHg \u25BC", Math.round(seaLevel * 0.7500617f * 10) / 10f), text(activity, R.id.pressureText));

        AppHost.advance(6000);   // the first trend update comes 5 s after the start
        assertEquals(5, ((ImageView) activity.findViewById(R.id.image_trend)).getDrawable().getLevel());

        // The Renew button beside the place asks for a new location, as a tap on the place does.
        activity.findViewById(R.id.renew_button).performClick();
        AppHost.idle();
        assertTrue(Status.getInstance().mActiveLocationSearch);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        AppHost.idle();
        // The dialog can be found by its tag only once the fragment transaction has run, hence the
        // idle first.
        assertTrue(activity.getFragmentManager().findFragmentByTag("about") instanceof AboutDialog);
    }
}
