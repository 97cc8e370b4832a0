/*
 * Shows the widget settings screen from a preference XML resource and keeps it in step with the
 * device. At creation and on every resume, the sensor toggle is disabled and unchecked when no
 * barometer exists, and the corrected-pressure row is shown only when one does. The
 * sampling-period row gets an icon made by layering a text label of the period over a widget
 * drawable, and that icon is rebuilt after each change to the row. A shared-preference listener is
 * registered in onResume and unregistered in onPause.
 */
package com.selrovio.barometer.fragments;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.preference.PreferenceFragmentCompat;

import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.UnitSettings;
import com.selrovio.barometer.widgets.IntListPreference;
import com.selrovio.utils.widget.IconFactory;

public class WidgetConfigureFragment extends PreferenceFragmentCompat {
	/**
	 * Main-thread handler that defers the icon refresh, because onPreferenceChange runs before the
	 * new value is saved.
	 */
	private Handler handler = null;
	/**
	 * Kept so onPause can unregister the same instance; it is null while the fragment is paused.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener changeListener;

	public WidgetConfigureFragment() {
		super();
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Casts without null checks, so the XML must define both keys. When a sensor is present the
	 * toggle is left as it is rather than re-enabled.
	 */
	private void updateSensorPreference() {
		boolean hasSensor = Status.getInstance().hasBarometer();

		TwoStatePreference widgetEnabledPref = (TwoStatePreference) findPreference("widget_sensor_enabled");
		if (!hasSensor) {
			widgetEnabledPref.setEnabled(false);
			widgetEnabledPref.setChecked(false);
			widgetEnabledPref.setSummary(R.string.settings_nosensor_warning);
		}
		Preference correctedPref = findPreference("sensor_corrected");
		correctedPref.setVisible(hasSensor);

		updateSamplingSummary();
	}

	/**
	 * Whole hours come from integer division, e.g. 90 minutes gives 1 and 30 minutes gives 0,
	 * which shows as "X".
	 */
	private Drawable createSamplingIcon(int minutes) {
		int h = minutes / 60;

		// icon of widget
		androidx.vectordrawable.graphics.drawable.VectorDrawableCompat widgetDrawable = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_widget_white, getActivity().getTheme());

		// label with the sampling period
		Drawable textIcon = createTextIcon(h);

		// composite
		Drawable [] layers = new Drawable[2];
		layers[0] = widgetDrawable;
		layers[1] = textIcon;
		LayerDrawable layerDrawable = new LayerDrawable(layers);

		// Insetting the label by half the icon's intrinsic width on the left and top puts it in
		// the bottom-right quarter; a 48 px icon gives a 24 px inset.
		int iconSize = widgetDrawable.getIntrinsicWidth();
		int iconOffset = iconSize / 2;

		layerDrawable.setLayerInset(1, iconOffset, iconOffset, 0, 0);
		return layerDrawable;
	}

	/**
	 * 0 hours gives "X", 1 to 47 hours use the hour formatter, and 48 or more show whole days,
	 * e.g. 50 hours gives 2 and 72 gives 3.
	 */
	private Drawable createTextIcon(int hours) {
		String iconName;
		if (hours == 0)
			iconName = "X";
		else if (hours < 48)
			iconName = UnitSettings.Formatters.formatHours(hours);
		else {
			int days = hours / 24;
			iconName = UnitSettings.Formatters.formatCount(days);
		}

		IconFactory.IconBuilder iconBuilder = IconFactory.create();
		iconBuilder.color = 0xFF000000;
		iconBuilder.reset();
		iconBuilder.setTextSize(getResources().getDimensionPixelSize(R.dimen.widget_control_text_size));
		return iconBuilder.build(iconName, 0);
	}

	/**
	 * The stored value is looked up among the entry values and that entry is parsed as minutes,
	 * e.g. "120" gives a 2-hour label. A value missing from the list returns index -1 and leaves
	 * the icon unchanged.
	 */
	private void updateSamplingSummary() {
		IntListPreference widgetSampling = (IntListPreference) findPreference("widget_sampling_period");
		if (widgetSampling != null) {
			int prefIndex = widgetSampling.findIndexOfValue(widgetSampling.getValue());
			CharSequence[] minutesText = widgetSampling.getEntryValues();
			if (prefIndex >= 0 && prefIndex < minutesText.length) {
				int minutes = Integer.parseInt(minutesText[prefIndex].toString());
				Drawable icon = createSamplingIcon(minutes);
				widgetSampling.setIcon(icon);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered before the reference is dropped, so no changes are delivered while paused.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
		changeListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateSensorPreference();

		// Registered after updateSensorPreference, so writes that call makes through setChecked do
		// not reach this listener.
		changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key != null) {
					switch (key) {
						case "calibration_time":
							break;
					}
				}
			}
		};
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		Settings.getInstance();
		// The store name must be set before setPreferencesFromResource, so the inflated
		// preferences read and write that file.
		getPreferenceManager().setSharedPreferencesName("com.arlabs-mobile.barometer.settings");

		setPreferencesFromResource(R.xml.pref_widgets, s);

		updateSensorPreference();

		// Returning true accepts the value. The refresh is posted so that it runs after the value
		// has been stored and getValue returns it.
		findPreference("widget_sampling_period").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateSamplingSummary();
					}
				});
				return true;
			}
		});
	}

}
