/*
 * Connects to the Play Billing client, loads the user's in-app purchases and the details of the
 * "pro_upgrade" and "pro_playpass" products, and starts the purchase flow for the pro product. The
 * constructor starts setup, and once setup returns code 0 it queries purchases and product
 * details. Every later client call goes through runWhenConnected, which runs setup again whenever
 * the connection flag is false. Purchase results arrive in onPurchasesResponse, which rebuilds
 * ownedPurchases from the signature-checked, purchased entries and requests acknowledgement where
 * needed. Product data fills either the ProductDetails fields or the legacy SkuDetails fields, and
 * the pro entry found decides which purchase flow launchPurchaseFlow starts.
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.util.Log;

import billing.AcknowledgeListener;
import app.billing.Purchase2;
import app.billing.ProductDetailsListener;
import app.billing.ProductParams;
import app.billing.PurchaseQueryListener;
import app.billing.PurchasesListener;
import billing.SetupListener;
import app.billing.SkuDetailsListener;
import app.prefs.SignatureVerifier;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.selrovio.utils.ARLabsApp;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the listener for purchase updates and purchase queries, and both of those callbacks
 * end up in onPurchasesResponse.
 */
public class PlayBillingManager extends IBillingManager implements PurchasesListener, PurchaseQueryListener {
    //==============================================================================================//
    //================================private=fields================================================//
    //==============================================================================================//

    private boolean isConnected;
    /**
     * Holds only purchases that passed the signature check and are in state 1. It is cleared and
     * refilled on each OK purchases response, so entries from an earlier response do not carry
     * over.
     */
    private final List<Purchase> ownedPurchases = new ArrayList<>();
    /**
     * Stays -1 until the first setup callback stores its result code.
     */
    private int setupResponseCode = -1;
    /**
     * Set by the product details query. When it is non-null it takes priority over proSkuDetails
     * for both getDescription and launchPurchaseFlow.
     */
    com.android.billingclient.api.ProductDetails proProductDetails = null;
    com.android.billingclient.api.ProductDetails playPassProductDetails = null;
    /**
     * Set only by querySkuDetails, the fallback path, and consulted only while proProductDetails
     * is still null.
     */
    SkuDetails proSkuDetails = null;
    SkuDetails playPassSkuDetails = null;
    /**
     * Field initializers run after super(billingListener) and before the constructor body, so the
     * client exists when startSetup is first called. This instance is passed to the builder.
     */
    private BillingClient billingClient = BillingClient
            .f(ARLabsApp.getAppContext())
            .d(this)
            .b()
            .a();
    /**
     * Passed to SignatureVerifier for every purchase signature check.
     */
    String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    //==============================================================================================//
    //================================methods=======================================================//
    //==============================================================================================//

    public PlayBillingManager(BillingListener billingListener) {
        super(billingListener);

        Log.d("BillingManager", "Starting setup.");
        // Setup is asynchronous. This runnable runs from onSetupFinished only when the result code
        // is 0, so a failed setup leaves purchases and product details unqueried until a later
        // runWhenConnected call sets things up again.
        startSetup(new Runnable() {
            @Override
            public void run() {
                Log.d("BillingManager", "Setup successful. Querying inventory.");
                // isConnected is set just before this runnable runs, so both queries pass straight
                // through runWhenConnected without starting another setup.
                queryPurchases();
                queryProductDetails();
            }
        });
    }

    @Override
    public void destroy() {
        Log.d("BillingManager", "Destroying the manager.");
        // The client is dropped only when it is non-null and its d() check passes. Once the field
        // is null, a setup callback that arrives later takes its null branch and only logs.
        if (billingClient != null && billingClient.d()) {
            billingClient.b();
            billingClient = null;
        }
    }

    @Override
    public String getName() {
        // Returns purchase.a() of the first owned purchase whose product list contains
        // "pro_upgrade". It returns null when no purchase does, which includes the time before any
        // purchases response has arrived.
        for (Purchase purchase : ownedPurchases) {
            for (String sku : purchase.c()) {
                if (sku.compareTo("pro_upgrade") == 0)
                    return purchase.a();
            }
        }

        return null;
    }

    @Override
    public CharSequence getDescription() {
        // Tries the ProductDetails path first and the legacy SkuDetails second. It returns null
        // while neither query has found the pro product.
        if (proProductDetails != null)
            return proProductDetails.a().a();
        else if (proSkuDetails != null)
            return proSkuDetails.a();

        return null;
    }

    @Override
    public boolean launchPurchaseFlow(Activity act, int rc) {
        // Returning true means a flow was handed to runWhenConnected, not that a purchase
        // completed. The launch itself may still be waiting on a fresh setup.
        if (proProductDetails != null) {
            launchProPurchaseFlow(act, rc, proProductDetails);
            return true;
        } else if (proSkuDetails != null) {
            launchLegacyPurchaseFlow(act, rc, proSkuDetails);
            return true;
        } else {
            // False means no pro product data has arrived from either query yet. The failure is
            // recorded in the log, in Crashlytics and as an app event.
            Log.d("BillingManager", "Failed to launch PRO in-app purchase flow");

            FirebaseCrashlytics.getInstance().log("Launching PRO in-app purchase flow");

            ARLabsApp.getInstance().logEvent(logTag, "ProIAPskipped");
            return false;
        }
    }

    /**
     * Flattens the product ids of every owned purchase into one list, calling add once for each id
     * of each purchase. A purchase listing two ids adds both, and an empty ownedPurchases gives an
     * empty list.
     */
    public PurchasesList getOwnedSkus() {
        PurchasesList list = new PurchasesList();
        for (Purchase purchase : ownedPurchases)
            for (String key : purchase.c())
                list.add(key);
        return list;
    }

    @Override
    public void onPurchasesResult(BillingResult result, List<Purchase> purchases) {
        // Both listener interfaces send their results through the same handler, so a purchase
        // update and a purchase query change state in exactly the same way.
        onPurchasesResponse(result, purchases);
    }

    @Override
    public void onPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        // Quit on any result code other than OK (0)
        switch (result.b()) {
            // Only code 0 continues. User cancel (1) and already owned (7) are logged at info
            // level, and any other code is logged as a warning with the result's a() text.
            case 0:
                break;
            case 1:
                Log.i("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                return;
            case 7:
                Log.i("BillingManager", "onPurchasesUpdated() - item already owned");
                return;
            default:
                Log.w("BillingManager", "onPurchasesUpdated() FAILED: " + result.a());
                return;
        }

        // Update the UI and purchases inventory with new list of purchases
        if (purchases == null) {
            // An OK result with a null list is reported to Crashlytics and leaves ownedPurchases
            // and the listener untouched.
            Log.d("BillingManager", "onPurchasesUpdated called with BillingResponse.OK and purchases NULL");
            FirebaseCrashlytics.getInstance().recordException(new Exception("onPurchasesUpdated called with BillingResponse.OK and purchases NULL"));
            return;
        }

        // Clearing before refilling makes the list mirror this response exactly, so a purchase
        // missing from it is dropped even if it was owned before. An empty list empties
        // ownedPurchases and still notifies the listener.
        ownedPurchases.clear();
        for (Purchase purchase : purchases)
            handlePurchase(purchase);

        Log.d("BillingManager", "Calling onPurchasesUpdated");
        // The listener gets the product ids of verified, purchased entries only. Pending purchases
        // and purchases with bad signatures are left out.
        listener.onPurchasesRestored(getOwnedSkus());
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            // Any exception from the verifier counts as a failed check. A malformed signature
            // therefore makes handlePurchase skip that purchase rather than abort the whole
            // response.
            return SignatureVerifier.verifyPurchase(publicKey, signedData, signature);
        } catch (Exception e) {
            Log.e("BillingManager", "Got an exception trying to validate a purchase: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Each call registers a new setup listener on the same client. onSuccess runs only on result
     * code 0, and it runs inside the try, so an exception it throws is caught below and logged
     * together with the client and connection state. A disconnect only clears isConnected, so the
     * next runWhenConnected call starts setup again.
     */
    public void startSetup(Runnable onSuccess) {
        billingClient.j(new SetupListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                try {
                    // destroy sets the field to null. If that happened before this callback, the
                    // branch logs to Crashlytics and returns without changing isConnected or
                    // setupResponseCode.
                    if (billingClient == null) {
                        Log.d("BillingManager", "Setup finished but mBillingClient is NULL! Response code: " + billingResult.b());
                        FirebaseCrashlytics.getInstance().log("BillingResult: " + billingResult.a());
                        FirebaseCrashlytics.getInstance().recordException(new Exception("onBillingSetupFinished called with mBillingClient NULL"));
                        return;
                    }

                    Log.d("BillingManager", "Setup finished. Response code: " + billingResult.b());

                    if (billingResult.b() == 0) {
                        isConnected = true;
                        if (onSuccess != null)
                            onSuccess.run();
                    } else {
                        FirebaseCrashlytics.getInstance().log("BillingResult: " + billingResult.a());
                        FirebaseCrashlytics.getInstance().recordException(new Exception("onBillingSetupFinished failed"));
                    }

                    // Stored on both success and failure, and only after onSuccess has already
                    // run.
                    setupResponseCode = billingResult.b();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("BillingResult: " + billingResult.a());
                    FirebaseCrashlytics.getInstance().log("mBillingClient is " + (billingClient != null ? "VALID" : "NULL"));
                    FirebaseCrashlytics.getInstance().log("mIsServiceConnected is " + Boolean.toString(isConnected));
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onDisconnected() {
                isConnected = false;
            }
        });
    }

    /**
     * Asks only for "inapp" products. The result comes back to this instance's listener methods
     * and ends in onPurchasesResponse.
     */
    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                ProductParams params = ProductParams.newBuilder()
                        .setProductType("inapp")
                        .build();

                billingClient.h(params, PlayBillingManager.this);
            }
        });
    }

    /**
     * Calls the client directly rather than through runWhenConnected. Its caller here,
     * queryProductDetails, already runs inside that wrapper.
     */
    public void querySkuDetails() {
        Log.i("BillingManager", "Querying Sku details");

        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.b(Arrays.asList("pro_upgrade", "pro_playpass")).
                c("inapp");
        billingClient.i(params.a(), new SkuDetailsListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // The list is scanned only when the code is 0 and the list is non-null. The
                // playpass entry is written straight to its field, but the pro entry is held
                // locally, so a failed or empty response never clears an earlier proSkuDetails.
                SkuDetails proDetails = null;
                if (billingResult.b() == 0 && list != null) {
                    for (SkuDetails skuDetails : list) {
                        if (skuDetails.b().compareTo("pro_upgrade") == 0)
                            proDetails = skuDetails;
                        else if (skuDetails.b().compareTo("pro_playpass") == 0)
                            playPassSkuDetails = skuDetails;
                    }
                }

                Log.i("BillingManager", proDetails != null ? "Query Sku details successful" : "Query Sku details not found");

                // importantUpdate is read before the field is overwritten. On the first successful
                // pro response both onReady and onDisconnected fire; on a repeat only
                // onDisconnected fires.
                boolean importantUpdate = proSkuDetails == null;
                if (proDetails != null) {
                    proSkuDetails = proDetails;
                    if (importantUpdate)
                        listener.onReady();
                    listener.onDisconnected();
                }
            }
        });
    }

    /**
     * The code returned by the client's c() call chooses the path. Code 0 runs the ProductDetails
     * query for both product ids, code -2 runs querySkuDetails, and a null result or any other
     * code queries nothing.
     */
    private void queryProductDetails() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Log.i("BillingManager", "Querying Product details");

                BillingResult result = billingClient.c("fff");

                if (result != null && result.b() == 0) {
                    QueryProductDetailsParams params = QueryProductDetailsParams.a().
                            b(ImmutableList.of(
                                    QueryProductDetailsParams.Product.a().b("pro_upgrade").c("inapp").a(),
                                    QueryProductDetailsParams.Product.a().b("pro_playpass").c("inapp").a()))
                            .a();

                    billingClient.g(params, new ProductDetailsListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            // Uses the same keep-locally, first-time logic as the SKU path, but
                            // keyed on proProductDetails. Each path therefore calls onReady at
                            // most once on its own.
                            ProductDetails proDetails = null;
                            if (billingResult.b() == 0 && list != null) {
                                for (ProductDetails productDetails : list) {
                                    if (productDetails.b().compareTo("pro_upgrade") == 0)
                                        proDetails = productDetails;
                                    else if (productDetails.b().compareTo("pro_playpass") == 0)
                                        playPassProductDetails = productDetails;
                                }
                            }

                            Log.i("BillingManager", proDetails != null ? "Query Product details successful" : "Query Product details not found");

                            boolean importantUpdate = proProductDetails == null;
                            if (proDetails != null) {
                                proProductDetails = proDetails;
                                if (importantUpdate)
                                    listener.onReady();
                                listener.onDisconnected();
                            }
                        }
                    });
                } else if (result != null) {
                    // Product details not supported: fall back to the legacy SKU query
                    if (result.b() == -2) {
                        querySkuDetails();
                    }
                }
            }
        });
    }

    /**
     * Builds a flow parameter list holding just this product and the token read from its a()
     * details. It launches on the given activity once the client is connected.
     */
    private void launchProPurchaseFlow(Activity activity, int requestCode, ProductDetails productDetails) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Log.d("BillingManager", "Launching in-app purchase flow of " + productDetails.b());
                FirebaseCrashlytics.getInstance().log("Launching in-app purchase flow " + productDetails.b());

                String offerToken = productDetails.a().b();
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.a().c(productDetails).b(offerToken).a()
                        );
                BillingFlowParams purchaseParams = BillingFlowParams.a().b(productDetailsParamsList).a();
                billingClient.e(activity, purchaseParams);
            }
        });
    }

    /**
     * Builds the flow from the legacy SkuDetails alone. The log lines name proSkuDetails, which is
     * the same object launchPurchaseFlow passes in.
     */
    private void launchLegacyPurchaseFlow(Activity activity, int requestCode, SkuDetails skuDetails) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Log.d("BillingManager", "Launching Legacy in-app purchase flow of " + proSkuDetails.b());
                FirebaseCrashlytics.getInstance().log("Launching Legacy in-app purchase flow " + proSkuDetails.b());

                BillingFlowParams purchaseParams = BillingFlowParams.a()
                        .c(skuDetails).a();

                billingClient.e(activity, purchaseParams);
            }
        });
    }

    private void acknowledgePurchase(Purchase purchase) {
        // The response listener is created up front and captured by the runnable below, so the
        // acknowledge call still reports correctly when it runs later, after a reconnect.
        AcknowledgeListener responseListener = new AcknowledgeListener() {
            @Override
            public void onAcknowledged(BillingResult billingResult) {
                boolean success = (billingResult.b() == 0);

                Log.d("BillingManager", "Purchase Acknowledge. Response code: " + (success ? "OK" : billingResult.a()));
                // On code 0, onPurchased fires once for each product id of the purchase. On any
                // other code, each id gets onError, and the code is recorded in Crashlytics and as
                // an app event.
                if (success) {
                    for (String sku : purchase.c())
                        listener.onPurchased(sku);
                } else {
                    FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "Purchase returned code %d (%s)", billingResult.b(), billingResult.a()));
                    ARLabsApp.getInstance().logEventWithParam(logTag, "PurchaseFailed", "ResponseCode", billingResult.b());

                    for (String sku : purchase.c())
                        listener.onError(sku);
                }
            }
        };

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // Only the value from purchase.e() is set on the request, as its purchase token.
                Purchase2 acknowledgePurchaseParams = Purchase2.newBuilder()
                        .setPurchaseToken(purchase.e())
                        .build();
                billingClient.a(acknowledgePurchaseParams, responseListener);
            }
        });
    }

    /**
     * Handle a new purchase
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase with a bad signature is dropped without telling the listener, so it simply
        // does not appear among the owned ids.
        if (!verifySignature(purchase.b(), purchase.f())) {
            Log.i("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        // Purchase state 1 means purchased; anything else is pending
        boolean verified = purchase.d() == 1;
        Log.d("BillingManager", "Got a " + (verified ? "verified" : "pending") + " purchase: " + purchase);

        // Pending purchases are neither acknowledged nor added, so they stay out of the owned list
        // until a later response shows them in state 1. A purchased entry is added right away,
        // even if acknowledgement was only just requested and its result has not come back yet.
        if (verified) {
            if (!purchase.g())
                acknowledgePurchase(purchase);
            ownedPurchases.add(purchase);
        }
    }

    /**
     * When not connected, the runnable becomes the success callback of a new setup, so it runs
     * only if that setup returns 0 and is otherwise dropped. Several calls made while disconnected
     * each start their own setup.
     */
    private void runWhenConnected(Runnable runnable) {
        if (isConnected)
            runnable.run();
        else
            startSetup(runnable);
    }
}
