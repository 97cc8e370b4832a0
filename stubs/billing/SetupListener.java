// Stand-in for Google Play Billing's BillingClientStateListener, under the name its caller uses.
package billing;

import com.android.billingclient.api.BillingResult;

public interface SetupListener {
    void onSetupFinished(BillingResult billingResult);

    void onDisconnected();
}
