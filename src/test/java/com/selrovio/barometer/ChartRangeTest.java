/*
 * Checks that picking the 168-hour range as a Free user brings up the upgrade offer instead of the
 * weekly range. The offer's title names the weekly chart. Its positive button launches the
 * pro_upgrade purchase, and the level stays Free because no purchase completes.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.selrovio.utils.widget.FabSpeedDial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChartRangeTest {
    @Test
    public void aWeekNeedsProSoAFreeUserGetsTheOfferAndStaysFree() {
        MainActivity activity = ChartTest.showChart(AppHost.start().get());
        FabSpeedDial speedDial = activity.findViewById(R.id.fab_speeddial);
        speedDial.getMainFab().performClick();
        // The menu lists the hour options from the last one: the first mini button is 168 h.
        ViewGroup items = (ViewGroup) speedDial.getChildAt(0);
        // getChildAt(1) of the first row is its mini button, the one that takes the click.
        ViewGroup firstRow = (ViewGroup) items.getChildAt(0);
        firstRow.getChildAt(1).performClick();
        AppHost.idle();

        // getLatestDialog returns the most recently created dialog, so it must be read before
        // anything else opens one.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        TextView title = offer.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.screen_id_weekly_chart), title.getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.advance(1000);

        assertEquals("pro_upgrade", BillingClient.lastLaunchedProduct());
        assertEquals(Settings.UserLevel.Free, Settings.getInstance().getUserLevel());
    }
}
