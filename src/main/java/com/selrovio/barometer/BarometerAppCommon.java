/*
 * Application base that tracks the foreground activity through lifecycle callbacks and adds device
 * reporting, ad types and battery-optimization checks. initialize registers the callbacks. After
 * that, activities that are created, started or resumed become currentActivity, and any pause
 * clears it. Debug logs and crash reports include the push token and, for users who bought pro,
 * the order id. The ad methods here are empty hooks and shared types that the app subclass fills
 * in.
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.selrovio.barometer.Settings.UserLevel;
import com.selrovio.barometer.message.PushManager;
import com.selrovio.barometer.receivers.BridgeJobService;
import com.selrovio.utils.ARLabsApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BarometerAppCommon extends ARLabsApp implements Application.ActivityLifecycleCallbacks {
	public static final boolean DEBUG_MODE = true;

    /**
     * Foreground activity, or null after a pause. Readers copy it to a local before testing and
     * casting it.
     */
    public Activity currentActivity;
    /**
     * Cached battery-optimization exemption; null means it has not been read yet or was
     * invalidated on resume.
     */
    private Boolean batteryOptimizationIgnored = null;

	//////////////////////////////////////
	// Debug
	//////////////////////////////////////

	@Override
	public void logDeviceInfo() {
		super.logDeviceInfo();

		// The token is logged as NULL when the provider has none, followed by the provider name.
		String providerToken = PushManager.getProviderToken();
		Log.d("MessageTokenId", (providerToken != null ? providerToken : "NULL") + " (" + PushManager.getProviderName() + ")");

		Settings settings = Settings.getInstance();
		UserLevel userLevel = settings.getUserLevel();
		// The order id is logged only for the bought-pro level. getOrderId returns null here
		// unless overridden, in which case NULL is logged.
		if (userLevel == UserLevel.Free_BuyedPro_NoAds) {
			String orderId = getOrderId();
			if (orderId == null) {  orderId = "NULL";  }
			Log.d("OrderId", orderId);
		}
	}


	@Override
	public void reportDeviceState() {
		super.reportDeviceState();

		// The main activity adds its own state only when it is the current activity.
		Activity currActivity = currentActivity;
		if (currActivity != null  &&  (currActivity instanceof MainActivity)) {
			((MainActivity)currActivity).reportCrashlyticsState();
		}

		BarometerService.updateCrashlyticsKeys();
		Status status = Status.getInstance();
		status.reportCrashlyticsState();

		Settings settings = Settings.getInstance();
		settings.logToCrashlytics();


		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		String providerToken = PushManager.getProviderToken();
		crashlytics.setCustomKey("MessageTokenId", (providerToken != null ? providerToken : "NULL") + " (" + PushManager.getProviderName() + ")");

		UserLevel userLevel = settings.getUserLevel();
		if (userLevel == UserLevel.Free_BuyedPro_NoAds) {
			String orderId = BarometerApp.getInstance2().getOrderId();
			if (orderId == null) {  orderId = "NULL";  }
			crashlytics.setCustomKey("OrderId", orderId);
		}
	}

	//////////////////////////////////////
	// Ads
	//////////////////////////////////////

	public enum BannerAd_LoadStatus {
		NotInitialized,				// Default status
		Waiting_UserDefinition,     // Waiting to determine if User is Free or Pro
		Waiting_UserConsent,		// Waiting for user consent
		Waiting_AdsInit,			// Waiting for ads SDK initialization
		NotCreated_ProUser,			// User removed ads. Banner was not created.
		Hidden_ProUser,				// User removed ads. Banner was hidden.
		ViewCreationFailed,			// Banner can't be created
		LoadRequestSent;			// Banner loading was started

		/**
		 * isWaiting groups the statuses a caller can retry later, counting the default
		 * NotInitialized as waiting.
		 */
		public boolean isLoadRequestSent() {  return this == LoadRequestSent;  }
		public boolean isHiddenForProUser() {  return this == NotCreated_ProUser || this == Hidden_ProUser;  }
		public boolean isWaiting() {  return this == NotInitialized || this == Waiting_UserDefinition || this == Waiting_UserConsent || this == Waiting_AdsInit;  }
	}

	/**
	 * Implemented by activities that want ad SDK events. The app calls it only on currentActivity,
	 * so an activity that is paused at that moment misses the event.
	 */
	interface AdsEventListener {
		void onInterstitialLoaded();
		void onInterstitialLoadFailed();
		void onAdsInitialized();
		void onAdsInitTimedOut();
	}

	public enum BannerAd_Type {
		None,
		MainActivity
	}

	/**
	 * Empty here; BarometerApp overrides it to start the ads SDK.
	 */
	public void initAds() {
	}



	//////////////////////////////////////
	// Public Accessors
	//////////////////////////////////////

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Returns null by default; callers then log NULL.
	 */
	public String getOrderId() {  return null;  }




	//////////////////////////////////////
	// Services
	//////////////////////////////////////

    public boolean isActivityStarted() {
	    // Returns false when no activity is current or it is not an AppCompatActivity, since only
	    // those expose a lifecycle state here.
	    Activity activity = currentActivity;

        if (activity != null  &&  (activity instanceof AppCompatActivity)) {
            return ((AppCompatActivity)activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        } else {
            return false;
        }
    }


    public boolean isActivityResumed() {
	    Activity activity = currentActivity;

        if (activity != null  &&  (activity instanceof AppCompatActivity)) {
            return ((AppCompatActivity)activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        } else {
            return false;
        }
    }

    public boolean isIgnoringBatteryOptimizations() {
        // Reads the system value lazily. The cache is cleared on every resume, so a change made in
        // system settings is picked up once an activity resumes.
        if (batteryOptimizationIgnored == null) {
            checkBatteryOptimizations();
        }
        return batteryOptimizationIgnored;
    }

    public boolean checkBatteryOptimizations() {
        // On versions before O this reports not exempt, without asking the power manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) ARLabsApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            batteryOptimizationIgnored = pm.isIgnoringBatteryOptimizations(ARLabsApp.getAppPackageName());
        } else {
            batteryOptimizationIgnored = false;
        }
        return batteryOptimizationIgnored;
    }



	//////////////////////////////////////
	// Application Lifecycle
	//////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
	}

	@Override
	public void initialize() {
		super.initialize();

		// Registering here is what keeps currentActivity up to date.
		registerActivityLifecycleCallbacks(this);
		
		if (Settings.getInstance().getLogLevel().isMediumOrAbove()) {
			rotateLogcat();
		}
		
		// Init modules
		@SuppressWarnings("unused")
		ApiKeys apiKeys = ApiKeys.getInstance();
		// These singletons are fetched only to force their creation at startup; the references
		// themselves are unused.
		@SuppressWarnings("unused")
		Status status = Status.getInstance();
		BridgeJobService.noop();
	}


	//////////////////////////////////////
	// Activity Lifecycle
	//////////////////////////////////////

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Set on create, start and resume alike, so the newest activity is current even before it
		// resumes.
		currentActivity = activity;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityPaused(Activity activity) {
		// Cleared on any pause without checking which activity paused, so ad notifications and
		// reports arriving in that window find no activity.
		currentActivity = null;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;

		// Resetting the cache makes the next isIgnoringBatteryOptimizations call re-read the
		// system value.
		batteryOptimizationIgnored = null;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}
	
	@Override
	public void onActivityStopped(Activity activity) {}


	//////////////////////////////////////
	// Handler
	//////////////////////////////////////

	public void handleIntent(Intent intent) {
	}


}
