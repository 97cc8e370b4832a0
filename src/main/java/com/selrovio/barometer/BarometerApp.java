/*
 * Drives banner and interstitial ads and handles purchase callbacks for the app object, building
 * on the consent-aware base class. initAds starts the mobile ads SDK and posts a timeout message.
 * Until the SDK reports completion or that timeout fires, loadBanner, loadInterstitial and
 * showInterstitial hold back whenever settings ask to wait for initialization. Interstitials cycle
 * through shared fields: loadInterstitial stores the loaded ad, showInterstitial shows it and
 * keeps the caller's follow-up runnable, and the full-screen callback clears the ad, posts a
 * message that reloads the next one and then runs that runnable. Handler messages are processed in
 * dispatchMessage, and SDK events are forwarded to the current activity when it implements
 * AdsEventListener.
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selrovio.barometer.Settings.UserLevel;
import com.selrovio.utils.ARLabsApp;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;


public class BarometerApp extends BaseConsentActivity {
	/**
	 * adsInitializing prevents a second MobileAds.initialize call while one is in flight.
	 * adsInitialized is set only by the completion listener, and adsInitTimedOut is set by the
	 * timeout message so ad requests stop waiting even though the SDK has not finished.
	 */
	private boolean adsInitializing = false;
	private boolean adsInitialized = false;
	private boolean adsInitTimedOut = false;
	/**
	 * Elapsed-realtime timestamp taken when initialization starts; both the completion listener
	 * and the timeout handler subtract it to report how long initialization took.
	 */
	private long adsInitStartTime = 0;

	/**
	 * Loaded interstitial that has not been shown yet; it is null while none is ready and is
	 * cleared when the ad is shown, dismissed or fails to show, so each ad is displayed once.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * True from issuing InterstitialAd.load until a load callback resets it, so a second load is
	 * not started while one is pending.
	 */
	boolean interstitialLoading = false;
	/**
	 * Follow-up passed to showInterstitial; it is cleared before running, so it runs at most once,
	 * when the shown ad is dismissed or fails to show.
	 */
	private Runnable pendingAfterAd;



	/**
	 * For MainActivity the settings value wins, then the API key store, then the bundled string
	 * resource, each used only when the one before is empty. None and any other type give null.
	 */
	private String getBannerAdUnitId(BannerAd_Type bannerType) {
		switch (bannerType) {
			case MainActivity:
				String bannerId = Settings.getInstance().getBannerAdsId();
				if (bannerId.isEmpty()) {
					bannerId = ApiKeys.getInstance().getKey(6);
				}
				if (!bannerId.isEmpty()) {
					return bannerId;
				} else {
					return getResources().getString(R.string.AdBanner_MainActivity);
				}

			case None:
			default:
				return null;
		}

	}


	//////////////////////////////////////
	// Services
	//////////////////////////////////////

	public static BarometerApp getInstance2() {  return (BarometerApp) getInstance();  }


	//////////////////////////////////////
	// Ads
	//////////////////////////////////////

	public boolean isInterstitialReady() {
		// Requires ads to still be allowed, so an ad loaded before ads were disallowed is not
		// reported as ready.
		return Settings.getInstance().isAdsAllowed() && interstitialAd != null;
	}

	/**
	 * Prefers an adaptive anchored size. getAdaptiveAdSize returns null if computing it threw, and
	 * the smart banner size is used instead.
	 */
	private void setBannerAdSize(Activity activity, AdView bannerAd) {
		AdSize bannerSize = getAdaptiveAdSize(activity);
		if (bannerSize != null) {
			bannerAd.setAdSize(bannerSize);
		} else {
			bannerAd.setAdSize(AdSize.SMART_BANNER);
		}
	}

	/**
	 * When pendingNoPro is set, adds the AdMob network extra "npa" = "1", which asks for
	 * non-personalized ads; otherwise the request is left unchanged.
	 */
	private void addNonPersonalizedExtras(AdRequest.Builder adBuilder) {
		if (pendingNoPro) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");

			adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
	}

	private AdSize getAdaptiveAdSize(Activity activity) {
		AdSize adSize = null;

		try {
			// Width comes from the current configuration in dp, so the size fits the screen in its
			// present orientation.
			adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,
					activity.getResources().getConfiguration().screenWidthDp);
		} catch (Exception e) {
			// The failure is logged and recorded but not rethrown, leaving adSize null so the
			// caller falls back to a fixed size.
			e.printStackTrace();

			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return adSize;
	}

	/**
	 * With type None an existing banner is returned but none is ever created, so this can be null.
	 */
	public View getBannerView(Activity activity, ViewGroup bannerParent) {
		return findOrCreateBannerView(activity, bannerParent, BannerAd_Type.None);
	}

	private AdView findBannerView(Activity activity, View bannerParent) {
		return findOrCreateBannerView(activity, bannerParent, BannerAd_Type.None);
	}

	/**
	 * Returns the parent itself if it is an AdView; otherwise it looks for a child tagged
	 * ARLABS_Banner. A tagged child that is not an AdView gives null. A new AdView is created and
	 * appended only when no tagged child exists and the type is not None.
	 */
	private AdView findOrCreateBannerView(Activity activity, View bannerParent, BannerAd_Type bannerType) {
		if (bannerParent != null) {
			if (bannerParent instanceof AdView) {
				return (AdView) bannerParent;
			} else if (bannerParent instanceof ViewGroup) {
				ViewGroup bannerParentGroup = (ViewGroup) bannerParent;
				final View bannerView = bannerParentGroup.findViewWithTag("ARLABS_Banner");

				if (bannerView != null) {
					if (bannerView instanceof AdView) {
						return (AdView) bannerView;
					}
				} else if (bannerType != BannerAd_Type.None){
					AdView bannerAd = new AdView(activity);
					// The tag lets later lookups, such as those from pause and resume, find this
					// same view instead of creating another.
					bannerAd.setTag("ARLABS_Banner");
					bannerAd.setAdUnitId(getBannerAdUnitId(bannerType));
					bannerAd.setAdListener(bannerAdListener);

					bannerParentGroup.addView(bannerAd);

					return bannerAd;
				}
			}
		}
		return null;
	}

	/**
	 * Shared by every banner this class creates: it logs and reports load failures with code and
	 * message, and logs successful loads. It neither retries nor changes visibility.
	 */
	private AdListener bannerAdListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(LoadAdError adError) {
			String errorText = "Banner Failed to Load: " + adError.toString();
			if (adError.getCause() != null) {  errorText += " (" + adError.getCause().getMessage() + ")";  }
			Log.d("ARLabsApp", errorText);

			getInstance().createEvent("Ads").addIndexedParam("event_type", "Banner")
					.addParam("ErrorCode", Integer.toString(adError.getCode()))
					.addParam("ErrorMessage", adError.getMessage())
					.send();
		}

		@Override
		public void onAdLoaded() {
			if (Settings.getInstance().getLogLevel().isHigh()) {
				Log.d("ARLabsApp", "Banner Loaded");
			}

			getInstance().logEvent("Ads", "Banner_Loaded");
		}
	};

	/**
	 * Creates the billing manager lazily; later calls keep the existing instance.
	 */
	public void ensureBillingManager() {
		if (billingManager == null) {
			billingManager = new PlayBillingManager(this);
		}
	}

	/**
	 * Returns a status describing the outcome. Free-tier users get a load request once consent is
	 * given and, if waiting is enabled, initialization has completed or timed out. For a known
	 * non-free level, an existing banner is hidden and none is created. An Unknown level returns
	 * Waiting_UserDefinition so the caller can retry later.
	 */
	public BannerAd_LoadStatus loadBanner(Activity activity, View bannerParent, BannerAd_Type bannerType) {
		Settings settings = Settings.getInstance();
		UserLevel userLevel = settings.getUserLevel();
		BannerAd_LoadStatus status = BannerAd_LoadStatus.NotInitialized;

		if (userLevel.isFreeTier()) {
			boolean skipBanner = false;

			if (settings.isConsentAllowed()) {
				// Example: with waiting enabled, initAds started, and neither completion nor
				// timeout yet, this returns Waiting_AdsInit. After message 1201 sets
				// adsInitTimedOut, a later call proceeds.
				if (settings.isWaitInitialization() && !adsInitialized && !adsInitTimedOut) {
					if (settings.getLogLevel().isMediumOrAbove()) {
						Log.d("ARLabsApp", "Banner not loaded: Waiting Ads initialization");
					}
					status = BannerAd_LoadStatus.Waiting_AdsInit;
					skipBanner = true;
				}
			} else {
				if (settings.getLogLevel().isMediumOrAbove()) {
					Log.d("ARLabsApp", "Banner not loaded: Waiting User Consent");
				}
				status = BannerAd_LoadStatus.Waiting_UserConsent;
				skipBanner = true;
			}

			if (!skipBanner) {
				AdView bannerView = findOrCreateBannerView(activity, bannerParent, bannerType);
				if (bannerView != null) {
					AdRequest.Builder adBuilder = new AdRequest.Builder();

					// Size is assigned only on the first load of this view; later loads reuse it.
					if (bannerView.getAdSize() == null) {
						setBannerAdSize(activity, bannerView);
					}

					addNonPersonalizedExtras(adBuilder);
					bannerView.loadAd(adBuilder.build());

					if (settings.getLogLevel().isHigh()) {
						Log.d("ARLabsApp", "Banner Load request");
					}
					getInstance().logEventWithParams("Ads", "Banner_Request",
							"AdUnitID", bannerView.getAdUnitId());

					// Both the banner and its parent are shown, undoing a GONE that the non-free
					// branch may have set on the banner view.
					bannerView.setVisibility(View.VISIBLE);
					bannerParent.setVisibility(View.VISIBLE);

					status = BannerAd_LoadStatus.LoadRequestSent;
				} else {
					Log.w("ARLabsApp", "Failed to create Banner");
					FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to create Banner"));
					status = BannerAd_LoadStatus.ViewCreationFailed;
				}
			}

		} else if (userLevel != UserLevel.Unknown) {
			// Only looks up an existing banner, so a non-free user never causes one to be created.
			View bannerView = findBannerView(activity, bannerParent);
			if (bannerView != null) {
				if (settings.getLogLevel().isHigh()) {
					Log.d("ARLabsApp", "Banner Visibility to: GONE");
				}

				bannerView.setVisibility(View.GONE);
				status = BannerAd_LoadStatus.Hidden_ProUser;
			} else {
				status = BannerAd_LoadStatus.NotCreated_ProUser;
			}

		} else {
			if (settings.getLogLevel().isMediumOrAbove()) {
				Log.d("ARLabsApp", "Banner not loaded: Waiting UserLevel definition");
			}
			status = BannerAd_LoadStatus.Waiting_UserDefinition;
		}

		return status;
	}

	/**
	 * Pause and resume act only on a banner already present in the parent; nothing happens when
	 * none is found.
	 */
	public void pauseBanner(Activity activity, View bannerParent) {
		AdView adView = findBannerView(activity, bannerParent);
		if (adView != null) {
			adView.pause();
		}
	}

	public void resumeBanner(Activity activity, View bannerParent) {
		AdView adView = findBannerView(activity, bannerParent);
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Does nothing while initialization is still awaited, when ads are not allowed, when an ad is
	 * already held, or when a load is in flight. The unit id falls back from settings to the API
	 * key store to the string resource. The result arrives asynchronously in the callback, which
	 * stores the ad or clears state on failure and notifies the current activity.
	 */
	public void loadInterstitial(Activity activity) {
		Settings settings = Settings.getInstance();
		
		boolean skipLoad = false;
		if (settings.isWaitInitialization() && !adsInitialized && !adsInitTimedOut) {
			skipLoad = true;
		}
		
		if (!skipLoad && settings.isAdsAllowed()  &&  interstitialAd == null  &&  !interstitialLoading) {
			if (settings.getLogLevel().isMediumOrAbove()) {
				Log.d("ARLabsApp", "Interstitial Load request");
			}
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			addNonPersonalizedExtras(adBuilder);

			String intId = Settings.getInstance().getInterstitialAdsId();
			if (intId.isEmpty()) {
				intId = ApiKeys.getInstance().getKey(7);
			}
			if (intId.isEmpty()) {
				intId = getResources().getString(R.string.AdInterstitialID);
			}

			InterstitialAd.load(activity, intId, adBuilder.build(),
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd ad) {
							interstitialAd = ad;
							interstitialLoading = false;

							// Attaching the shared full-screen callback makes show, dismiss and
							// failure events update this object's state.
							interstitialAd.setFullScreenContentCallback(interstitialCallback);

							if (Settings.getSavedLogLevel().isMediumOrAbove()) {
								Log.d("ARLabsApp", "Interstitial Loaded");
							}

							// Copying the field to a local means the instanceof check and the call
							// use the same reference even if a pause clears currentActivity in
							// between.
							Activity currActivity = currentActivity;
							if (currActivity != null  &&  (currActivity instanceof AdsEventListener)) {
								((AdsEventListener)currActivity).onInterstitialLoaded();
							} else {
								Log.d("ARLabsApp", "CANNOT notify CurrentActivity.interstitialLoaded()");
								getInstance().logEvent("Ads", "Interstitial_NotNotified");
							}

							getInstance().logEvent("Ads", "Interstitial_Loaded");
						}

						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
							interstitialAd = null;
							interstitialLoading = false;

							String errorText = "Interstitial Failed to Load: " + adError.toString();
							if (adError.getCause() != null) {  errorText += " (" + adError.getCause().getMessage() + ")";  }
							Log.d("ARLabsApp", errorText);

							getInstance().createEvent("Ads").addIndexedParam("event_type", "Interstitial")
									.addParam("ErrorCode", Integer.toString(adError.getCode()))
									.addParam("ErrorMessage", adError.getMessage())
									.send();

							Activity currActivity = currentActivity;
							if (currActivity != null  &&  (currActivity instanceof AdsEventListener)) {
								((AdsEventListener)currActivity).onInterstitialLoadFailed();
							}
						}
					});
			
			interstitialLoading = true;
			getInstance().logEventWithParams("Ads", "Interstitial_Request",
					"AdUnitID", intId);
		}
	}

	/**
	 * Every path clears interstitialAd so a used ad is not shown twice. Dismissal, which the
	 * show-failure path also runs, posts message 1202 so dispatchMessage loads the next ad, then
	 * runs the pending follow-up.
	 */
	private FullScreenContentCallback interstitialCallback = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {
			super.onAdDismissedFullScreenContent();

			interstitialAd = null;

			// Load next Interstitial
			handler.sendEmptyMessage(1202);

			// Notify Activity, that we finish Showing the Interstitial
			Runnable after = pendingAfterAd;
			pendingAfterAd = null;
			if (after != null) {
				after.run();
			}
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			super.onAdFailedToShowFullScreenContent(adError);

			interstitialAd = null;
			// As after a dismissal, the next ad is requested and the caller goes on.
			onAdDismissedFullScreenContent();

			String errorText = "Interstitial Failed to Show: " + adError.toString();
			if (adError.getCause() != null) {  errorText += " (" + adError.getCause().getMessage() + ")";  }
			Log.d("ARLabsApp", errorText);

			getInstance().createEventWithParam("Ads", "Interstitial_NotShown")
					.addParam("ErrorCode", Integer.toString(adError.getCode()))
					.send();
		}

		@Override
		public void onAdShowedFullScreenContent() {
			super.onAdShowedFullScreenContent();

			// Cleared on show, so isInterstitialReady reports false while this ad is on screen.
			interstitialAd = null;

			if (Settings.getSavedLogLevel().isMediumOrAbove()) {
				Log.d("ARLabsApp", "Interstitial Shown");
			}

			getInstance().logEvent("Ads", "Interstitial_Opened");

			Settings.getInstance().updateInterstitialTime();
		}
	};

	/**
	 * When an ad is held, shows it and returns true, keeping afterAd to run when the ad closes.
	 * Returns false when initialization is still awaited, ads are disallowed, the settings pacing
	 * check says it is too early, or no ad is loaded; in that last case a load is started for a
	 * later call. This call never stores or runs afterAd when it returns false.
	 */
	public boolean showInterstitial(Activity activity, Runnable afterAd) {
		Settings settings = Settings.getInstance();

		boolean skipShow = false;
		if (settings.isWaitInitialization() && !adsInitialized  &&  !adsInitTimedOut) {
			skipShow = true;
		}
		if (!skipShow  &&  settings.isAdsAllowed()  &&  !settings.isBeforeNextInterstitial()) {
			// Drops any follow-up left from an earlier show so only this call's runnable can run.
			pendingAfterAd = null;

			if (interstitialAd != null) {
				pendingAfterAd = afterAd;
				interstitialAd.show(activity);
				return true;
			} else {
				loadInterstitial(activity);
			}
		}

		return false;
	}


	/**
	 * Starts the SDK only once, and only when ads are allowed. The delayed message 1201 is posted
	 * first so dispatchMessage can mark a timeout if completion takes longer than the configured
	 * limit. Completion removes that message, and setting adsInitialized also clears a timeout
	 * flag raised before completion arrived.
	 */
	@Override
	public void initAds() {
		Settings settings = Settings.getInstance();
		if (!adsInitializing && !adsInitialized && settings.isAdsAllowed()) {
			if (settings.getLogLevel().isMediumOrAbove()) {
				Log.d("ARLabsApp", "Ads Initializing");
			}

			// Ads initialization timeout
			handler.sendEmptyMessageDelayed(1201, settings.getInitTimeoutMs());
			adsInitStartTime = SystemClock.elapsedRealtime();
			adsInitializing = true;

			MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus status) {
					handler.removeMessages(1201);

					long initTimeMs = SystemClock.elapsedRealtime() - adsInitStartTime;

					if (Settings.getSavedLogLevel().isMediumOrAbove()) {
						Log.d("ARLabsApp", "Ads Initialized in " + Long.toString(initTimeMs) + " ms");
						Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
						for (String adapterClass : statusMap.keySet()) {
							AdapterStatus adapterStatus = statusMap.get(adapterClass);
							Log.d("ARLabsApp", String.format(
								"Adapter name: %s, Description: %s, Latency: %d",
								adapterClass, adapterStatus.getDescription(), adapterStatus.getLatency()));
						}

						// An empty request is built only to ask whether this device is registered
						// as a test device, for the log.
						AdRequest.Builder builder = new AdRequest.Builder();
						AdRequest request = builder.build();
						if (request.isTestDevice(getAppContext())) {
							Log.d("ARLabsApp", "Running on Admob TEST DEVICE");
						}

					}

					// Ad audio plays at half of the app's volume.
					MobileAds.setAppVolume(0.5f);

					adsInitialized = true;
					adsInitializing = false;
					adsInitTimedOut = false;

					getInstance().logEventWithValue("Ads", "Initialized", initTimeMs);

					// Activities that missed this notification while paused can still check
					// readiness through the public methods.
					Activity currActivity = currentActivity;
					if (currActivity != null  &&  (currActivity instanceof AdsEventListener)) {
						((AdsEventListener)currActivity).onAdsInitialized();
					}
				}
			});

		}
	}


	//////////////////////////////////////
	// Billing
	//////////////////////////////////////

	@Override
	public void onPurchased(String itemId) {
		// Only thanks the user; the user level is not changed here.
		ARLabsApp.showToastRes(R.string.Toast_ThankYou, Toast.LENGTH_LONG);
	}

	@Override
	public void onError(String message) {
		getInstance().logEvent("App", "PurchaseFailed");
	}

	@Override
	public void onPurchasesRestored(IBillingManager.PurchasesList purchases) {
		// Play Pass takes precedence over the upgrade purchase; with neither, the level is set
		// back to Free.
		boolean hasBaseProduct = purchases.hasUpgrade();
		boolean hasPlayPass = purchases.hasPlayPass();

		Settings.getInstance().setUserLevel( hasPlayPass ? UserLevel.Free_PlayPass_NoAds : (hasBaseProduct ? UserLevel.Free_BuyedPro_NoAds : UserLevel.Free) );
	}

	public void startPurchaseFlow(Activity currentActivity) {
		// launched starts true, so nothing happens when there is no billing manager. When a
		// manager exists but does not launch, the Toast_YouHavePro message is shown and the store
		// page for the pro SKU is opened.
		boolean launched = true;

		IBillingManager billingManager = this.billingManager;
		if (billingManager != null) {
			launched = billingManager.launchPurchaseFlow(currentActivity, 301);
		}

		if (!launched) {
			ARLabsApp.showToastRes(R.string.Toast_YouHavePro, Toast.LENGTH_LONG);
			ARLabsApp.openStoreUrl(getCurrentActivity(), getResources().getString(R.string.Pro_SKU), Store.GooglePlay);
		}
	}


	//////////////////////////////////////
	// Handler
	//////////////////////////////////////

	@Override
	public void dispatchMessage(Message msg) {
		// Handles the two ad messages posted on handler and passes any other code to the base
		// class.
		switch (msg.what) {
		case 1201:	// Ads initialization timed out
			// Ignored if completion already happened; the completion listener also removes this
			// message when it arrives first.
			if (!adsInitialized) {
				adsInitTimedOut = true;
				long initTimeMs = SystemClock.elapsedRealtime() - adsInitStartTime;

				Log.d("ARLabsApp", "Ads Init Timedout in " + initTimeMs + " ms");
				getInstance().logEventWithValue("Ads", "InitTimedout", initTimeMs);

				Activity currActivity = currentActivity;
				if (currActivity != null  &&  (currActivity instanceof AdsEventListener)) {
					((AdsEventListener)currActivity).onAdsInitTimedOut();
				}
			}
		break;

		case 1202:	// Load next Interstitial
			// Skipped when no activity is current; the next ad is then loaded only by a later
			// loadInterstitial or showInterstitial call.
			if (currentActivity != null) {
				loadInterstitial(currentActivity);
			}
		break;

		default:
			super.dispatchMessage(msg);
		}
	}
}
