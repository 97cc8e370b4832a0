/*
 * Checks the two cards on MainActivity's barometer page. With hPa, metres and Celsius stored, a
 * located fix and a 1000 hPa reading give the sensor card's sea-level value and the nearest
 * airport's QNH. Opening the air card's details then shows the airport temperature and a
 * three-entry airport spinner. Choosing Malpensa switches Status's airport weather to LIMC and
 * updates the card.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarometerPageTest {
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void cardsShowTheSensorAndAirportReadingsAndTheSpinnerSelectsAnotherAirport() {
        // Preferences are written before start and then reloaded into Settings, so the stored
        // units are in force when the activity first draws.
        AppHost.app().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit()
                .putInt("pressure_unit", 0).putInt("airport_pressure", 2).putInt("length_unit", 0)
                .putInt("temperature_unit", 0).apply();
        Settings.getInstance().reloadPreferences();
        MainActivity activity = AppHost.start().get();
        AppHost.sendLocation(45.46, 9.19, 20);
        AppHost.sendPressure(1000f);
        assertTrue(AppHost.waitFor(() -> Status.getInstance().getWeatherData() != null
                && Status.getInstance().mAltitudeGoodness != Status.Goodness.Invalid, 15000));
        // Resent once the altitude is valid, so the sensor card reduces this reading with that
        // altitude.
        AppHost.sendPressure(1000f);

        // Sensor card: 1000 hPa at the tile's 152 m reduces to 1018.0 hPa at sea level.
        assertEquals(152f, Status.getInstance().mCurrentAltitude, 0.5f);
        assertEquals("1018.0 hPa", text(activity, R.id.local_pressure));
        // Airport card: QNH of the nearest airport, Linate (Q1016 in its latest report).
        assertEquals("1016.0 hPa", text(activity, R.id.weather_pressure));

        activity.findViewById(R.id.air_card).performClick();
        AppHost.advance(1000);
        assertNotNull(activity.findViewById(R.id.air_detail_group));
        assertEquals("+18 °C", text(activity, R.id.closest_loc_temp));
        Spinner spinner = activity.findViewById(R.id.location_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(3, spinner.getCount());
        // Malpensa's position is looked up by name, so the test does not depend on the list's
        // order. If no entry matches, other stays -1.
        int other = -1;
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().contains("Malpensa"))
                other = i;
        spinner.setSelection(other);
        AppHost.advance(1000);
        assertEquals("LIMC", Status.getInstance().getAirportWeatherData().mAirport.mICAO);
        assertEquals("1013.0 hPa", text(activity, R.id.weather_pressure));
    }
}
