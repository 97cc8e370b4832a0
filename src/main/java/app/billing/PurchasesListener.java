package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Listener for the result of a purchases query.
 */
public interface PurchasesListener {

    /**
     * Callback method that's invoked when purchases are queried.
     *
     * @param billingResult is the billing result of the query of purchases.
     * @param purchases     is the list of queried purchases.
     */
    void onPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
