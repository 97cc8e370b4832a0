/*
 * Checks the consent and ad flow on MainActivity. Consent starts as REQUIRED with no banner.
 * Accepting the form makes it OBTAINED and adds a tagged banner that pauses and resumes with the
 * activity. An interstitial is refused during its cool-down. Once the stored next time lies in the
 * past, switching tabs shows the interstitial over the chart. Dismissing it brings the chart back
 * and starts a new cool-down.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {
    @Test
    public void consentGivenBringsTheBannerAndAnInterstitialAfterItsCoolDown() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        ViewGroup bannerParent = activity.findViewById(R.id.banner_container);
        assertEquals(BaseConsentActivity.ConsentStatus.REQUIRED, Settings.getInstance().getConsentStatus());
        assertEquals(0, bannerParent.getChildCount());

        // Right after start the consent form is the latest dialog. It is kept so it can be told
        // apart from the ad dialog later.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(BaseConsentActivity.ConsentStatus.OBTAINED, Settings.getInstance().getConsentStatus());
        AdView banner = (AdView) bannerParent.findViewWithTag("ARLABS_Banner");
        assertNotNull(banner);

        controller.pause();
        assertTrue(banner.isPaused());
        controller.resume();
        assertFalse(banner.isPaused());

        // The first interstitial waits a minute after the first start.
        TabLayout tabs = activity.findViewById(R.id.page_tabs);
        assertFalse(BarometerApp.getInstance2().showInterstitial(activity, null));
        // Writing a next_interstitial_time one second in the past and reloading Settings ends the
        // cool-down without waiting a minute.
        activity.getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit()
                .putLong("next_interstitial_time", System.currentTimeMillis() - 1000).apply();
        Settings.getInstance().reloadPreferences();
        tabs.getTabAt(1).select();
        AppHost.idle();
        android.app.Dialog ad = ShadowDialog.getLatestDialog();
        assertNotSame(form, ad);
        assertTrue(ad.isShowing());
        // The chart page shows only after the ad is dismissed, so the ad comes in front of the tab
        // switch.
        assertFalse(activity.findViewById(R.id.chart_layout).isShown());
        ad.dismiss();
        AppHost.idle();
        assertTrue(activity.findViewById(R.id.chart_layout).isShown());
        assertTrue(Settings.getInstance().isBeforeNextInterstitial());
    }
}
