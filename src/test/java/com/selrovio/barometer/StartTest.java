/*
 * Checks the first start: BarometerApp is the app instance and tracks this activity as current.
 * The air card is shown while the chart is not, and the activity holds the bound service running
 * in Continuous mode.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.view.View;

import com.selrovio.utils.ARLabsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheBarometerPageWithTheServiceBound() {
        MainActivity activity = AppHost.start().get();

        assertTrue(ARLabsApp.getInstance() instanceof BarometerApp);
        assertSame(activity, BarometerApp.getInstance2().getCurrentActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.air_card).getVisibility());
        assertTrue(activity.findViewById(R.id.air_card).isShown());
        // The chart layout may exist but is not visible on the start page.
        assertFalse(activity.findViewById(R.id.chart_layout).isShown());
        assertSame(AppHost.service.get(), activity.getBarometerService());
        assertEquals(BarometerService.Mode.Continuous, BarometerService.getServiceStatus().mode);
    }
}
