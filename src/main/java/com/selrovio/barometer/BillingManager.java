/*
 * Wraps a Play Billing client for a single in-app product, "pro_upgrade". The constructor builds
 * the client with this object as its purchase listener and starts a connection. When setup reports
 * code 0, it notifies the listener, then loads owned purchases and the product's details. Each
 * purchase must pass a signature check against publicKey before it joins the shared purchases
 * list, which getPurchasedSkus and getProPurchaseToken read. Work that needs a connection goes
 * through executeWhenReady, which first reconnects if serviceConnected is false.
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.Security;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
	public interface PurchasesListener {
		void onSetupComplete();
		void onPurchasesLoaded(PurchasesList purchases);
	}

	/**
	 * hasProUpgrade is an exact, case-sensitive membership test for "pro_upgrade".
	 */
	public class PurchasesList extends ArrayList<String> {
		public boolean hasProUpgrade() {
			return contains("pro_upgrade");
		}
	}

	private static String logTag = "Log_BillingManager";

	/**
	 * Holds only purchases that passed verifySignature. processInventory clears it before a
	 * reload, while purchase-flow updates append to it.
	 */
	private final List<Purchase> purchases = new ArrayList<>();
	private BillingClient billingClient;
	private boolean serviceConnected;
	private int setupResponseCode = -1;
	private final PurchasesListener listener;
	String publicKey;
	/**
	 * Stays null until querySkuDetails finds "pro_upgrade", and launchPurchaseFlow refuses to
	 * start while it is null.
	 */
	SkuDetails proDetails = null;

	/**
	 * Builds a new list each call from the b() value of every stored purchase, so callers can
	 * change the result without touching internal state.
	 */
	public PurchasesList getPurchasedSkus() {
		PurchasesList skus = new PurchasesList();
		for (Purchase purchase : purchases) {
			skus.add(purchase.b());
		}
		return skus;
	}

	/**
	 * Returns a() of the first stored purchase whose b() equals "pro_upgrade", or null when there
	 * is none.
	 */
	public String getProPurchaseToken() {
		for (Purchase purchase : purchases) {
			if (purchase.b().compareTo("pro_upgrade") == 0) {
				return purchase.a();
			}
		}
		return null;
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
		// Codes 0, 1 and 7 are the billing library's OK, user-cancelled and already-owned results.
		// Only 0 changes state; the other codes are just logged.
		if (responseCode == 0) {
			if (list != null) {
				for (Purchase purchase : list) {
					handlePurchase(purchase);
				}
				// The listener receives every stored purchase, not only the ones in this update.
				listener.onPurchasesLoaded(getPurchasedSkus());
			} else {
				Log.d("BillingManager", "onPurchasesUpdated called with BillingResponse.OK and purchases NULL");
				Crashlytics.a(new Exception("onPurchasesUpdated called with BillingResponse.OK and purchases NULL"));
			}
		} else if (responseCode == 1) {
			Log.i("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
		} else if (responseCode == 7) {
			Log.i("BillingManager", "onPurchasesUpdated() - item already owned");
		} else {
			Log.w("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
		}
	}

	/**
	 * Returns true once the flow is scheduled. If the service is disconnected, the flow waits for
	 * a reconnect and runs only if that setup returns 0.
	 */
	public boolean launchPurchaseFlow(final Activity activity) {
		if (proDetails == null) {
			Log.d("BillingManager", "Failed to launch PRO in-app purchase flow");
			ARLabsApp.getAnalytics().logEvent(logTag, "ProIAPskipped");
			return false;
		}
		executeWhenReady(new Runnable() {
			public void run() {
				Log.d("BillingManager", "Launching PRO in-app purchase flow");
				BillingFlowParams flowParams = BillingFlowParams.i().a(proDetails).a();
				billingClient.a(activity, flowParams);
			}
		});
		return true;
	}

	public BillingManager(PurchasesListener listener, String publicKey) {
		super();
		Log.d("BillingManager","Creating Billing client.");
		this.listener = listener;
		billingClient = BillingClient.a(ARLabsApp.getAppContext())
				.a(this)
				.a();
		this.publicKey = publicKey;
		Log.d("BillingManager", "Starting setup.");

		// The listener hears about setup before the purchase and product queries start, so it
		// cannot yet rely on their results.
		startSetup(new Runnable() {
			@Override
			public void run() {
				listener.onSetupComplete();
				Log.d("BillingManager", "Setup successful. Querying inventory.");
				queryPurchases();
				querySkuDetails();
			}
		});
	}

	public void destroy() {
		Log.d("BillingManager","Destroying the manager.");
		// The client is ended and nulled only when a() is true. Otherwise the reference is kept.
		if (billingClient != null && billingClient.a()) {
			billingClient.b();
			billingClient = null;
		}
	}

	public void querySkuDetails() {
		executeWhenReady(new Runnable() {
			@Override
			public void run() {
				Log.i("BillingManager", "Querying Sku details");

				SkuDetailsParams.Builder params = SkuDetailsParams
						.c()
						.a(Arrays.asList(new String[]{"pro_upgrade"}))
						.a("inapp");
				billingClient.a(params.a(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
						// This local shadows the field. The field is overwritten only on code 0
						// with a non-null list, so a successful reply lacking the product resets
						// it to null, while a failed reply keeps the old value.
						SkuDetails proDetails = null;

						if (responseCode == 0 && skuDetailsList != null) {
							for (SkuDetails skuDetails : skuDetailsList) {
								if (skuDetails.a().compareTo("pro_upgrade") == 0)
									proDetails = skuDetails;
							}
							BillingManager.this.proDetails = proDetails;
						}

						if (proDetails != null) {
							Log.i("BillingManager", "Query Sku details successful");
						} else {
							Log.i("BillingManager", "Query Sku details not found");
						}
					}
				});
			}
		});
	}

	private void handlePurchase(Purchase purchase) {
		// d() and e() are passed as the JSON and the signature. A purchase that fails the check is
		// never stored and never reaches the listener.
		if (!verifySignature(purchase.d(), purchase.e())) {
			Log.i("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
			return;
		}

		Log.d("BillingManager", "Got a verified purchase: " + purchase);
		purchases.add(purchase);
	}

	private void processInventory(Purchase.PurchasesResult result) {
		if (billingClient == null || result.a() != 0) {
			Log.w("BillingManager", "Billing client was null or result code (" + result.a()
					+ ") was bad - quitting");
			return;
		}

		Log.d("BillingManager", "Query inventory was successful.");
		// Clearing first makes a reload replace the list rather than add duplicates. Replaying
		// through onPurchasesUpdated with code 0 reuses the same verify-and-notify path.
		purchases.clear();
		onPurchasesUpdated(0, result.b());
	}

	public void queryPurchases() {
		executeWhenReady(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// This call runs synchronously on the caller's thread, which is why its elapsed
				// time is logged.
				Purchase.PurchasesResult purchasesResult = billingClient.a("inapp");
				Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
				processInventory(purchasesResult);
			}
		});
	}

	public void startSetup(final Runnable setupCallback) {
		billingClient.a(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				try {
					// Setup can finish after destroy() has nulled the client, so the callback must
					// not touch it then.
					if (billingClient == null) {
						Log.d("BillingManager", "Setup finished but" +
								"mBillingClient is NULL! Response code: " + responseCode);
						Crashlytics.a("BillingResponseCode: " + Integer.toString(responseCode));
						Crashlytics.a(new Exception("onBillingSetupFinished called with mBillingClient NULL"));
						return;
					}

					Log.d("BillingManager","Setup finished. Response code: " + responseCode);

					if (responseCode == 0) {
						// The flag is set before the callback runs, so executeWhenReady calls made
						// inside it run directly instead of starting another setup.
						serviceConnected = true;
						if (setupCallback != null) {
							setupCallback.run();
						}
					}
					else {
						Crashlytics.a("BillingResponseCode: " + Integer.toString(responseCode));
						Crashlytics.a(new Exception("onBillingSetupFinished failed"));
					}
					setupResponseCode = responseCode;
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.a("BillingResponseCode: " + Integer.toString(responseCode));
					Crashlytics.a("mBillingClient is " + (billingClient != null ? "VALID" : "NULL"));
					Crashlytics.a("mIsServiceConnected is " + Boolean.toString(serviceConnected));
					Crashlytics.a(e);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				serviceConnected = false;
			}
		});
	}

	/**
	 * When disconnected, the runnable becomes the setup callback. It is dropped if setup returns a
	 * nonzero code.
	 */
	private void executeWhenReady(Runnable runnable) {
		if (serviceConnected) {
			runnable.run();
		} else {
			startSetup(runnable);
		}
	}

	private boolean verifySignature(String originalJson, String signature) {
		try {
			return Security.verifyPurchase(publicKey, originalJson, signature);
		} catch (Exception e) {
			Log.e("BillingManager","Got an exception trying to validate a purchase: " + e);
			Crashlytics.a(e);
			return false;
		}
	}
}
