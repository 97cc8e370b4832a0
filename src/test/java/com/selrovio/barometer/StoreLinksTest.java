/*
 * Checks, under Robolectric, the Play Store links that ARLabsApp starts from the main activity:
 * the review link, the web page when only a browser handles https, and the store app's own page
 * once a market viewer is registered. Each step reads the next started intent from the shadow
 * activity, which hands out one intent per read. So the steps must run in this order, and each
 * call must start exactly one activity before its intent is read.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.selrovio.utils.ARLabsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    /**
     * Registers viewer with the shadow package manager as a VIEW handler for URIs of the given
     * scheme. The default category is needed because startActivity adds CATEGORY_DEFAULT to an
     * implicit intent before matching it against filters.
     */
    static void addViewer(MainActivity activity, ComponentName viewer, String scheme) {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeLinksOpenTheStoreAppOrFallBackToTheWeb() {
        MainActivity activity = AppHost.start().get();

        ARLabsApp.rateApp(activity);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.selrovio.barometer&showAllReviews=true"), review.getData());

        // No store app: the web page, in the device's browser.
        addViewer(activity, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), "https");
        ARLabsApp.openStorePage(activity);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.selrovio.barometer"), web.getData());

        // With the store app installed, the store's own page in it.
        addViewer(activity, new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), "market");
        ARLabsApp.openStoreUrl(activity, activity.getString(R.string.store_package_altimeter), ARLabsApp.Store.GooglePlay);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", app.getPackage());
        assertEquals(Uri.parse("market://details?id=com.selrovio.altimeter"), app.getData());
    }
}
