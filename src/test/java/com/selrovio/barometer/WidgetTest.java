/*
 * Writes pressure unit 0 and airport pressure 2 into the settings preferences and reloads them,
 * starts the app, sends a fix at 45.46, 9.19 and waits for weather data and a valid altitude. It
 * then feeds a sensor pressure of 1000. A widget is placed, sized and refreshed by broadcast. Its
 * texts must show the airport's 1016.0 hPa with Milano Linate, and the sensor pressure formatted
 * from Status's best pressure. Last, tapping a second widget's settings button must start the
 * configure activity for that second id.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void placedWidgetShowsTheAirportAndSensorPressures() {
        // These values are written and reloaded before AppHost.start, so the app starts with them.
        // apply writes to disk later but updates the in-memory preferences at once, so the reload
        // already sees these values.
        AppHost.app().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit()
                .putInt("pressure_unit", 0).putInt("airport_pressure", 2).apply();
        Settings.getInstance().reloadPreferences();
        AppHost.start();
        AppHost.sendLocation(45.46, 9.19, 20);
        assertTrue(AppHost.waitFor(() -> Status.getInstance().getWeatherData() != null
                && Status.getInstance().mAltitudeGoodness != Status.Goodness.Invalid, 15000));
        AppHost.sendPressure(1000f);

        AppWidgetManager manager = AppWidgetManager.getInstance(AppHost.app());
        int id = shadowOf(manager).createWidget(BarometerWidget.class, R.layout.barometer_appwidget);
        android.os.Bundle size = new android.os.Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        // The size options are set before the update broadcast, so the redraw it triggers sees
        // them.
        manager.updateAppWidgetOptions(id, size);
        AppHost.app().sendBroadcast(new android.content.Intent("com.selrovio.barometer.APPWIDGET_UPDATE")
                .setClass(AppHost.app(), BarometerWidget.class));
        AppHost.idle();
        View widget = shadowOf(manager).getViewFor(id);

        assertEquals(View.INVISIBLE, widget.findViewById(R.id.stopped_layout).getVisibility());
        String airport = ((TextView) widget.findViewById(R.id.main_pressure_view)).getText().toString();
        assertTrue(airport, airport.startsWith("1016.0 hPa"));
        assertTrue(airport, airport.contains("Milano Linate"));
        String sensor = ((TextView) widget.findViewById(R.id.sensor_pressure_view)).getText().toString();
        assertTrue(sensor, sensor.startsWith(UnitSettings.Formatters.formatPressure(Status.getInstance().getBestPressure())));

        // A second widget's settings button configures that widget, not the first.
        int second = shadowOf(manager).createWidget(BarometerWidget.class, R.layout.barometer_appwidget);
        shadowOf(manager).getViewFor(second).findViewById(R.id.widget_settings).performClick();
        android.content.Intent configure = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(BarometerWidgetConfigureActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(second, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
