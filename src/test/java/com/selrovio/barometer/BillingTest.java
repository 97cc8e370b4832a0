/*
 * Checks BarometerApp's billing: after start the user is Free and a price label is shown. A
 * purchase the test injects does not make the user owner, and disposing billing clears the label.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void purchasesAreRestoredUnpaidAndAReportedPurchaseFailsTheSignatureCheck() {
        AppHost.start();
        BarometerApp app = BarometerApp.getInstance2();
        assertEquals(Settings.UserLevel.Free, Settings.getInstance().getUserLevel());
        assertEquals("$2.99", app.getPriceLabel().toString());

        // Only the test itself makes the store report a purchase; its signature cannot be verified
        // with the app's key, so it is not owned.
        BillingClient.reportTestPurchase("pro_upgrade", "c2lnbmF0dXJl");
        // Idling lets the store's callback reach the app before the level and the order ID are
        // checked.
        AppHost.idle();
        assertEquals(Settings.UserLevel.Free, Settings.getInstance().getUserLevel());
        assertNull(app.getOrderId());

        app.disposeBilling();
        assertNull(app.getPriceLabel());
    }
}
