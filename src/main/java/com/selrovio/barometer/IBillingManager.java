/*
 * Abstract base for billing back ends. A subclass supplies its name, description, purchase flow
 * and teardown, and reports connection and purchase results through the BillingListener that is
 * fixed at construction.
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public abstract class IBillingManager
{
    public static String logTag = "Log_Billing";

    public abstract String getName();
    public abstract CharSequence getDescription();
    public abstract boolean launchPurchaseFlow(Activity activity, int reason);
    public abstract void destroy();

    public final BillingListener listener;

    public interface BillingListener
    {
        void onReady();
        void onError(String error);
        void onPurchasesRestored(PurchasesList list);
        void onDisconnected();
        void onPurchased(String sku);
    }

    /**
     * Holds product id strings, and the two checks look for exact ids. Because this is an inner
     * class, it can only be created through an IBillingManager instance.
     */
    public class PurchasesList extends ArrayList<String>
    {
        public boolean hasUpgrade ()
        {
            return contains("pro_upgrade");
        }

        public boolean hasPlayPass ()
        {
            return contains("pro_playpass");
        }
    }

    public IBillingManager (BillingListener listener) {
        Log.d("BillingManager","Creating Billing client.");
        this.listener = listener;
    }
}
