/*
 * Callback through which the billing client hands back the result code and the purchase list, both
 * for purchase queries and for the purchase flow.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Listener for purchases reported by the billing client, including those of the purchase flow.
 */
public interface PurchaseQueryListener {
    void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases);
}
