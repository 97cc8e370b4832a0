// Stand-in for Google Play Billing's client (not served by the registries; Play cannot be reached).
// It connects at once, offers the two in-app products of its own small catalogue with their prices,
// and answers unpaid: no purchase is owned, and the purchase flow ends as cancelled by the user.
// Only a test's own call to reportTestPurchase makes it report a purchase, signed as that test says.
// Obfuscated names as the callers spell them: f(context) = newBuilder, Builder.d = setListener,
// Builder.b = enablePendingPurchases, Builder.a = build; d() = isReady, b() = endConnection,
// j = startConnection, h = queryPurchasesAsync, i = querySkuDetailsAsync, c = isFeatureSupported,
// g = queryProductDetailsAsync, e = launchBillingFlow, a = acknowledgePurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import app.billing.ProductDetailsListener;
import app.billing.ProductParams;
import app.billing.Purchase2;
import app.billing.PurchaseQueryListener;
import app.billing.PurchasesListener;
import app.billing.SkuDetailsListener;
import billing.AcknowledgeListener;
import billing.SetupListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_DISCONNECTED = -1;

    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();
    static {
        CATALOGUE.put("pro_upgrade", "$2.99");
        CATALOGUE.put("pro_playpass", "$0.00");
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static BillingClient lastClient;
    private static String lastLaunchedProduct;

    private final PurchaseQueryListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchaseQueryListener listener) {
        this.purchasesUpdatedListener = listener;
        lastClient = this;
    }

    public static Builder f(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchaseQueryListener listener;

        public Builder d(PurchaseQueryListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        /**
         * Builds even with a null listener and without enablePendingPurchases; the library's build
         * throws IllegalArgumentException in both cases.
         */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == OK ? "" : "response " + code);
    }

    public boolean d() {
        return connected;
    }

    public void b() {
        connected = false;
    }

    public void j(SetupListener listener) {
        connected = true;
        listener.onSetupFinished(result(OK));
    }

    /**
     * Ignores the feature: every feature counts as supported while connected, whereas the library
     * can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult c(String feature) {
        return result(connected ? OK : SERVICE_DISCONNECTED);
    }

    /**
     * Ignores the product type asked for and returns every owned purchase; the library returns
     * only purchases of that type.
     */
    public void h(ProductParams params, PurchasesListener listener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            list.addAll(owned);
        }
        listener.onPurchasesResponse(result(connected ? OK : SERVICE_DISCONNECTED), list);
    }

    /**
     * Answers OK even when not connected, unlike the library, which reports SERVICE_DISCONNECTED;
     * the SKU type is ignored.
     */
    public void i(SkuDetailsParams params, SkuDetailsListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus)
            if (CATALOGUE.containsKey(sku))
                list.add(new SkuDetails(sku, CATALOGUE.get(sku)));
        listener.onSkuDetailsResponse(result(OK), list);
    }

    public void g(QueryProductDetailsParams params, ProductDetailsListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            if (CATALOGUE.containsKey(product.productId))
                list.add(new ProductDetails(product.productId, CATALOGUE.get(product.productId)));
        listener.onProductDetailsResponse(result(OK), list);
    }

    public BillingResult e(Activity activity, BillingFlowParams params) {
        lastLaunchedProduct = params.firstProductId();
        // No store UI can be shown here: the flow ends as if the user had backed out of it.
        if (purchasesUpdatedListener != null)
            purchasesUpdatedListener.onPurchasesResult(result(USER_CANCELED), null);
        return result(OK);
    }

    /**
     * Answers OK even while disconnected or for a token that no owned purchase has, where the
     * library reports an error.
     */
    public void a(Purchase2 params, AcknowledgeListener listener) {
        synchronized (owned) {
            for (Purchase purchase : owned)
                if (purchase.e().equals(params.getPurchaseToken()))
                    purchase.acknowledged = true;
        }
        listener.onAcknowledged(result(OK));
    }

    /** The product of the last purchase flow launched, or null. */
    public static String lastLaunchedProduct() {
        return lastLaunchedProduct;
    }

    /**
     * For tests only: the store reports a purchase of productId with the given signature to the
     * newest client's purchases listener, and keeps it as owned for later queries.
     */
    public static void reportTestPurchase(String productId, String signature) {
        Purchase purchase = new Purchase("GPA.test-" + owned.size(), productId, "token-" + productId, signature);
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            owned.add(purchase);
            list.addAll(owned);
        }
        if (lastClient != null && lastClient.purchasesUpdatedListener != null)
            lastClient.purchasesUpdatedListener.onPurchasesResult(result(OK), list);
    }
}
