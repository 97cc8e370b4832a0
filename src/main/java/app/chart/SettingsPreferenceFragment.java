/*
 * Settings screen built from an XML preference resource and backed by a named SharedPreferences
 * file. It adapts the sensor-related entries to whether a barometer is present and keeps the
 * summaries of airport choice, calibration and GPS coordinate mode in step with their values.
 * Airport and GPS changes refresh their summaries through a main-thread post, because the change
 * listener runs before the new value is stored. While resumed, a shared-preference listener
 * refreshes the calibration summary when calibration_time changes; onPause removes it and asks
 * Settings to reload. Clicks on the calibration entry are forwarded to the host's
 * CalibrationListener.
 */
package app.chart;

import app.prefs.DayCounter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.selrovio.barometer.R;
import com.selrovio.barometer.UnitSettings;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.widgets.CalibratePreference;

import java.text.DateFormat;

public class SettingsPreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Implemented by the host context and picked up in onAttach. Its method is called when the
     * calibration entry is tapped.
     */
    public interface CalibrationListener {
        public void onCalibrationRequested();
    }

    private CalibrationListener callbackListener = null;
    private Handler handler = null;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public SettingsPreferenceFragment() {
        super();
        // The handler is bound to the main looper, so posted summary refreshes run on the UI
        // thread after the current change callback returns.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Called only for its side effect of initializing the Settings singleton before any
        // preferences are used.
        Settings.getInstance(); // Just initialize the settings

        final PreferenceManager manager = getPreferenceManager();
        // The file name must be set before the resource is inflated, so every preference reads and
        // writes this file.
        manager.setSharedPreferencesName("com.arlabs-mobile.barometer.settings");

        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Runs after inflation, because it looks up preferences by key.
        refreshSensorPreferences();

        Preference airportPref = findPreference("airport_choice");
        airportPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Deferred because returning true only lets the value be stored afterwards.
                // Reading it now would show the old value.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAirportSummary();
                    }
                });
                return true;
            }
        });

        Preference calibrationPref = findPreference("calibration");
        calibrationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (callbackListener != null)
                    callbackListener.onCalibrationRequested();
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });

        Preference gpsPref = findPreference("gps_coord_mode");
        // gps_coord_mode may be absent from the XML, so it is null-checked here and in its summary
        // method.
        if (gpsPref != null)
            gpsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateGpsCoordSummary();
                        }
                    });
                    return true;
                }
            });
    }

    /**
     * Without a barometer, the sensor switch is disabled, unchecked and given a warning summary,
     * and the corrected-sensor, offline-sampling and calibration entries are hidden. It then
     * refreshes all three summaries.
     */
    private void refreshSensorPreferences() {
        Status status = Status.getInstance();
        boolean hasPressureSensor = status.hasBarometer();

        TwoStatePreference sensorEnabledPref = (TwoStatePreference) findPreference("sensor_enabled");
        if (!hasPressureSensor) {
            // No pressure sensor available
            sensorEnabledPref.setEnabled(false);
            sensorEnabledPref.setChecked(false);
            sensorEnabledPref.setSummary(R.string.settings_nosensor_warning);
        }
        Preference onlinePref = findPreference("sensor_corrected");
        onlinePref.setVisible(hasPressureSensor);

        Preference offlineSampling = findPreference("offline_sampling_period");
        offlineSampling.setVisible(hasPressureSensor);

        CalibratePreference calibrationPref = (CalibratePreference) findPreference("calibration");
        calibrationPref.setVisible(hasPressureSensor);
        // Calibration visibility details are refreshed only when the entry is shown.
        if (hasPressureSensor)
            calibrationPref.updateVisibility();

        updateAirportSummary();
        updateCalibrationSummary();
        updateGpsCoordSummary();
    }

    private void updateAirportSummary() {
        ListPreference airportPref = (ListPreference) findPreference("airport_choice");
        if (airportPref != null) {
            String value = airportPref.getValue();
            // Returns -1 for a null or unknown value. The range check then yields an empty
            // summary, as it does when the summaries array is shorter than the entries.
            int entryIndex = airportPref.findIndexOfValue(value);
            String[] summaries = getResources().getStringArray(R.array.settings_airport_choice_summaries);
            // Set summary to reflect the new value.
            String summaryText = (entryIndex >= 0 && entryIndex < summaries.length) ?
                    summaries[entryIndex] : "";
            airportPref.setSummary(summaryText);
        }
    }

    private void updateCalibrationSummary() {
        Preference calibrationPref = findPreference("calibration");
        if (calibrationPref != null) {
            Settings settings = Settings.getInstance();
            String summaryText = "";
            if (settings.isCalibrated()) {
                long calibrationTime = settings.getCalibrationTime();
                DayCounter calibrationDay = new DayCounter(calibrationTime);
                final String dateText;
                // A calibration made today shows only its time of day; any other shows a long-form
                // date.
                if (calibrationDay.isToday())
                    dateText = UnitSettings.Formatters.formatTimeOfDay(calibrationTime);
                else
                    dateText = DateFormat.getDateInstance(DateFormat.LONG).format(calibrationTime);

                summaryText = String.format(getResources().getString(R.string.settings_calibrated_on), dateText);
                calibrationPref.setSummary(summaryText);
            } else {
                // Without calibration, the not-calibrated string is shown instead of a date.
                calibrationPref.setSummary(R.string.settings_not_calibrated);
            }

        }
    }

    private void updateGpsCoordSummary() {
        ListPreference gpsPref = (ListPreference) findPreference("gps_coord_mode");
        if (gpsPref == null)
            return;
        String value = gpsPref.getValue();
        int index = gpsPref.findIndexOfValue(value);
        String[] summaries = getResources().getStringArray(R.array.settings_gps_coord_summaries);
        String changedModeDescription = (index >= 0 && index < summaries.length) ? summaries[index] : "";
        Status status = Status.getInstance();
        Location location = status.lastLocation;
        // Without a known location, fixed fallback coordinates are shown in the summary.
        double lat = location != null ? location.getLatitude() : 10.0;
        double lon = location != null ? location.getLongitude() : 45.0;
        // Entry 0 shows plain numbers; any other entry uses latitude and longitude formatting. For
        // example, the summary reads as the mode text followed by the two coordinates in
        // parentheses.
        String coordDescription = String.format("%s (%s, %s)", changedModeDescription,
                index == 0 ? UnitSettings.Formatters.formatPlain(lat) : UnitSettings.Formatters.formatLatitude(lat),
                index == 0 ? UnitSettings.Formatters.formatPlain(lon) : UnitSettings.Formatters.formatLongitude(lon));
        gpsPref.setSummary(coordDescription);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement CalibrationListener leaves it null, so calibration taps do
        // nothing beyond the default handling.
        if (context instanceof CalibrationListener)
            callbackListener = (CalibrationListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set the background directly
        if (view != null)
            view.setBackgroundResource(R.color.settings_background);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the listener when it is the hosting activity
        if (callbackListener instanceof Activity)
            callbackListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove preference listener
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        preferenceListener = null;
        // Settings reloads its preferences once editing on this screen pauses.
        Settings.getInstance().reloadPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensor state and summaries are recomputed on each resume, since they may have changed
        // while the screen was away.
        refreshSensorPreferences();
        // Refresh the calibration summary when the calibration time changes
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The key can be null, so it is checked before comparing. Only calibration_time
                // triggers a refresh.
                if (key != null && key.equals("calibration_time")) {
                    updateCalibrationSummary();
                }
            }
        };
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }


}
