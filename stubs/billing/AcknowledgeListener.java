// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener, under the name its caller uses.
package billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgeListener {
    void onAcknowledged(BillingResult billingResult);
}
