/*
 * On a prepared device whose service reports Idle, places a widget and checks that only the
 * stopped panel is visible while the main and pressure blocks are gone. It then checks that
 * tapping that panel starts MainActivity.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetStoppedTest {
    @Test
    public void withTheServiceStoppedOnlyTheStoppedPanelShowsAndOpensTheApp() {
        AppHost.prepareDevice(true);
        // Checks the precondition first, so a failure here points at the device setup rather than
        // at the widget's layout.
        assertEquals(BarometerService.Mode.Idle, BarometerService.getServiceStatus(AppHost.app()).mode);

        AppWidgetManager manager = AppWidgetManager.getInstance(AppHost.app());
        int id = shadowOf(manager).createWidget(BarometerWidget.class, R.layout.barometer_appwidget);
        View widget = shadowOf(manager).getViewFor(id);

        assertEquals(View.VISIBLE, widget.findViewById(R.id.stopped_layout).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.main_block_layout).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.pressure_block_layout).getVisibility());
        widget.findViewById(R.id.stopped_layout).performClick();
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
