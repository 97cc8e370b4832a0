/*
 * Checks the main menu dialog and the Pro purchase entry. It opens the menu through the options
 * item and finds the dialog by its "main_menu" tag. It then checks the version text and that the
 * price label appears in the Buy Pro title. Selecting Buy Pro must start a purchase flow for
 * "pro_upgrade" while the user level stays Free.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.chart.MainMenuDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    public void menuOpensWithVersionAndPriceAndBuyProLeavesTheUserFree() {
        MainActivity activity = AppHost.start().get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_main_menu));
        AppHost.idle();
        Fragment menu = activity.getSupportFragmentManager().findFragmentByTag("main_menu");
        assertTrue(menu instanceof MainMenuDialogFragment);
        TextView version = ((MainMenuDialogFragment) menu).getDialog().findViewById(R.id.menu_version_text);
        assertEquals("Version 1.0", version.getText().toString());

        NavigationView primary = ((MainMenuDialogFragment) menu).getDialog().findViewById(R.id.menu_primary_nav);
        assertEquals(Settings.UserLevel.Free, Settings.getInstance().getUserLevel());
        // The same "$2.99" label must appear inside the menu title on the next line.
        assertEquals("$2.99", BarometerApp.getInstance2().getPriceLabel().toString());
        assertEquals("Buy Pro - $2.99", primary.getMenu().findItem(R.id.nav_buy_pro).getTitle().toString());

        ((MainMenuDialogFragment) menu).onNavigationItemSelected(primary.getMenu().findItem(R.id.nav_buy_pro));
        AppHost.idle();
        assertEquals("pro_upgrade", BillingClient.lastLaunchedProduct());
        // Starting the purchase flow alone does not raise the user level.
        assertEquals(Settings.UserLevel.Free, Settings.getInstance().getUserLevel());
    }
}
