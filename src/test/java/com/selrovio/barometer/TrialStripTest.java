/*
 * Places a barometer widget, checks that its promo strip shows, taps it, and follows the resulting
 * intent into MainActivity, where start action 2 must launch the pro_upgrade purchase flow. The
 * billing client here ends every purchase flow as cancelled, so the user level must still be Free
 * afterwards.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialStripTest {
    @Test
    public void theWidgetsTrialStripOpensTheAppOnTheProOffer() {
        AppHost.start();
        AppWidgetManager manager = AppWidgetManager.getInstance(AppHost.app());
        int id = shadowOf(manager).createWidget(BarometerWidget.class, R.layout.barometer_appwidget);
        View widget = shadowOf(manager).getViewFor(id);
        View strip = widget.findViewById(R.id.promo_layout);
        assertEquals(View.VISIBLE, strip.getVisibility());

        strip.performClick();
        Intent tap = shadowOf(AppHost.app()).getNextStartedActivity();
        // 0 is the default when the extra is missing, so this check cannot pass by accident.
        assertEquals(2, tap.getIntExtra(MainActivity.EXTRA_START_ACTION, 0));
        AppHost.start(tap);
        assertEquals("pro_upgrade", BillingClient.lastLaunchedProduct());
        assertEquals(Settings.UserLevel.Free, Settings.getInstance().getUserLevel());
    }
}
