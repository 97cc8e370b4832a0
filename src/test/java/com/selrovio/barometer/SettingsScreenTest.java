/*
 * Checks that changing the pressure unit on the settings screen is saved as an int preference,
 * reaches Settings and changes the unit shown on the barometer page. It opens settings into the
 * main container, sets the preference, goes back and reads the page.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chart.SettingsPreferenceFragment;
import com.selrovio.barometer.widgets.IntListPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Test
    public void aUnitChangedInSettingsReachesSettingsAndThePage() {
        MainActivity activity = AppHost.start().get();
        // A reading is sent first, so the page has a pressure to show in the new unit.
        AppHost.sendPressure(1000f);

        activity.onSettingsRequested();
        AppHost.idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen instanceof SettingsPreferenceFragment);
        IntListPreference unit = ((SettingsPreferenceFragment) screen).findPreference("pressure_unit");
        // The list preference takes its value as a string, but it is saved as the int 2, as the
        // preference read below shows.
        unit.setValue("2");

        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertEquals(2, Settings.getInstance().getPressureUnit());
        assertEquals(2, activity.getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).getInt("pressure_unit", -1));
        TextView pressure = activity.findViewById(R.id.local_pressure);
        // Unit 2 is shown as mmHg, and the failure message prints the text actually shown.
        assertTrue(pressure.getText().toString(), pressure.getText().toString().contains("mmHg"));
    }
}
