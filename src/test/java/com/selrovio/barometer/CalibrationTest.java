/*
 * Follows calibration from the settings screen. With hPa chosen and sensor correction off, the raw
 * 1000 hPa is shown as it is. Two » steps in the calibration dialog and OK store a +2 offset. The
 * offset must then appear in Settings, in Status's corrected pressure, on the card after the next
 * reading, and in the stored preferences.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.selrovio.utils.widget.FloatNumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chart.CalibrationDialog;
import app.chart.SettingsPreferenceFragment;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    @Test
    public void calibratingByTwoHectopascalsMovesTheShownPressureByTwo() {
        // sensor_corrected is false, so nothing else is added to the reading and the card shows
        // exactly 1000.0 before calibration.
        AppHost.app().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit().putInt("pressure_unit", 0)
                .putBoolean("sensor_corrected", false).apply();
        Settings.getInstance().reloadPreferences();
        MainActivity activity = AppHost.start().get();
        AppHost.sendPressure(1000f);
        TextView shown = activity.findViewById(R.id.local_pressure);
        assertEquals("1000.0 hPa", shown.getText().toString().trim());

        activity.onSettingsRequested();
        AppHost.idle();
        // The settings fragment sits in R.id.container and is found by id; the calibration dialog
        // is found by its tag.
        SettingsPreferenceFragment settings = (SettingsPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        settings.findPreference("calibration").performClick();
        AppHost.idle();
        CalibrationDialog dialog = (CalibrationDialog) activity.getSupportFragmentManager().findFragmentByTag("calibration_dialog");
        FloatNumberPicker picker = dialog.getDialog().findViewById(R.id.number_picker);
        // The picker's first child holds its row of step buttons. Two taps starting from zero give
        // 2.0 hPa.
        ViewGroup buttons = (ViewGroup) picker.getChildAt(0);
        buttons.getChildAt(4).performClick();   // » : one num step, 1.0 hPa
        buttons.getChildAt(4).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals(2.0f, Settings.getInstance().getCalibrationOffset(), 1e-4);
        assertTrue(Settings.getInstance().isCalibrated());
        assertEquals(1002.0f, Status.getInstance().mCorrectedPressure, 1e-3);
        // Back leaves settings first. The card changes only with the next reading, so a new 1000
        // hPa is sent before looking for 1002.0.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.sendPressure(1000f);
        assertEquals("1002.0 hPa", shown.getText().toString().trim());
        assertEquals(2.0f, activity.getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).getFloat("calibration_offset", 0), 1e-4);
    }
}
