/*
 * Checks the history chart on MainActivity's second tab. Four hourly samples appear in the
 * sea-level series, scaled for display, while the plain sensor series stays empty by default.
 * Turning the sea-level toggle off lasts through a full destroy and restart, after which that
 * series is empty too. series and showChart are also used by ChartRangeTest and CsvExportTest.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.google.android.material.tabs.TabLayout;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    /** Dataset order of the chart: tide, sensor, sea-level sensor, airport, airport temperature. */
    static XYSeries series(MainActivity activity, int index) {
        // The chart's GraphicalView is taken as the layout's first child, and index follows the
        // order in the comment above.
        FrameLayout layout = activity.findViewById(R.id.chart_layout);
        return ((GraphicalView) layout.getChildAt(0)).getChart().getDataset().getSeriesAt(index);
    }

    static MainActivity showChart(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.page_tabs);
        // Tab 1 is the chart page. Advancing the clock lets the tab switch and the chart build
        // finish before the caller reads the chart.
        tabs.getTabAt(1).select();
        AppHost.advance(1000);
        return activity;
    }

    @Test
    public void chartHasTheSamplesAndAToggleStaysOffAfterARestart() {
        ActivityController<MainActivity> controller = AppHost.start();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 4; i++)
            AppHost.addSample(now - (3 - i) * 3600000L, 1000f + i, 1010f + i);
        MainActivity activity = showChart(controller.get());

        XYSeries msl = series(activity, 2);
        assertEquals(4, msl.getItemCount());
        // scaleToDisplay is applied to the expected value, so the check holds for whatever display
        // unit the current settings select.
        assertEquals(UnitSettings.scaleToDisplay(1010f), msl.getY(0), 1e-3);
        assertEquals(UnitSettings.scaleToDisplay(1013f), msl.getY(3), 1e-3);
        assertEquals(0, series(activity, 1).getItemCount());   // the plain sensor line is off by default

        CompoundButton mslToggle = activity.findViewById(R.id.toggle_sensor_msl);
        assertTrue(mslToggle.isChecked());
        mslToggle.setChecked(false);
        AppHost.advance(1000);

        // A full teardown and then a fresh activity, so the toggle's state can only come from what
        // was stored.
        controller.pause().stop().destroy();
        ActivityController<MainActivity> again = AppHost.start();
        activity = showChart(again.get());
        assertFalse(((CompoundButton) activity.findViewById(R.id.toggle_sensor_msl)).isChecked());
        assertEquals(0, series(activity, 2).getItemCount());
    }
}
