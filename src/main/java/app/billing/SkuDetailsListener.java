package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Listener for the result of a SKU details query.
 */
@Deprecated
public interface SkuDetailsListener {
    /**
     * Deprecated callback receiving the result and SKU details list of a query.
     */
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
