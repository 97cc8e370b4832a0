package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Listener for the result of a product details query. */
public interface ProductDetailsListener {
    /**
     * Receives the query's BillingResult together with the list of product details.
     */
    void onProductDetailsResponse(
            BillingResult billingResult,
            List<com.android.billingclient.api.ProductDetails> productDetailsList);
}
