/*
 * Abstract base class that ties ad consent from the Google User Messaging Platform to the user
 * tier kept in Settings, and also holds the billing manager and interstitial checks. initConsent
 * must run first: it fetches ConsentInformation, maps the cached status at once, then requests a
 * fresh one whose callbacks set consentInfoUpdated. updateConsentStatus stores the mapped status,
 * reports it to analytics and calls initAds. getConsentState and showConsentDialog load the form
 * through ConsentFormLoadListener, whose dismiss listener calls updateConsentStatus again.
 */
package com.selrovio.barometer;

import android.util.Log;

import com.selrovio.utils.ARLabsApp;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public abstract class BaseConsentActivity extends BarometerAppCommon implements IBillingManager.BillingListener {
/**
 * Adds the stored consent status name to the device log, with the suffix _NP when consent is
 * obtained and pendingNoPro is set, e.g. Obtained_NP.
 */
@Override
    public void logDeviceInfo() {
        super.logDeviceInfo();
        int consentStatus = Settings.getInstance().getConsentStatus();
        String cls = consentStatusName(consentStatus);
        if (consentStatus == ConsentStatus.OBTAINED && pendingNoPro)
            cls += "_NP";
        Log.d("ConsentStatus", cls);
    }

    /**
     * Null until assigned elsewhere and again after disposeBilling; every accessor here checks it
     * for null.
     */
    public IBillingManager billingManager;
    public boolean pendingNoPro = false;

    @Override
    public String getOrderId() {
        if (billingManager != null)
            return billingManager.getName();
        else
            return null;
    }

    @Override
    public void onReady() {
        EventNotifier.getInstance().dispatch(EventNotifier.Event.PurchaseAvailable);
    }

    @Override
    public void onDisconnected() {
        EventNotifier.getInstance().dispatch(EventNotifier.Event.ProPrice_Change);
    }



    public CharSequence getPriceLabel() {
        if (billingManager != null) {
            return billingManager.getDescription();
        }
        return null;
    }

    /**
     * Clearing the field makes a second call a no-op and makes getOrderId and getPriceLabel return
     * null.
     */
    public void disposeBilling() {
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
    }


    /**
     * Both the Settings permission and the wait before the next interstitial must pass; either
     * failing returns false.
     */
    public  boolean isAdsAllowed() {
        Settings settings = Settings.getInstance();
        if (!settings.isInterstitialAllowed())
            return false;
        if (settings.isBeforeNextInterstitial())
            return false;

        return true;
    }




    /**
     * FAILED exists only here; the other values are stored straight from
     * ConsentInformation.getConsentStatus, so they must keep matching the UMP status codes.
     */
    public static class ConsentStatus {
        public static final int FAILED = -1, UNKNOWN = 0, NOT_REQUIRED = 1, REQUIRED = 2, OBTAINED = 3;
    }

    public String consentStatusName(int status) {
        switch (status) {
            case ConsentStatus.FAILED: return "Failed";
            case ConsentStatus.OBTAINED: return "Obtained";
            case ConsentStatus.NOT_REQUIRED: return "NotRequired";
            case ConsentStatus.REQUIRED: return "Required";
            case ConsentStatus.UNKNOWN: return "Unknown";
            default:
                return "-";
        }
    }

    private ConsentInformation consentInformation;
    /**
     * Set once either update callback has run, so a final UNKNOWN can be told apart from one not
     * yet fetched.
     */
    private boolean consentInfoUpdated = false;

    /**
     * Paid tiers return false before consentInformation is touched; on the free tier initConsent
     * must already have assigned it.
     */
    public boolean canShowConsentForm() {
        Settings settings = Settings.getInstance();
        if (!settings.getUserLevel().isFreeTier())
            return false;
        return consentInformation.isConsentFormAvailable();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initConsent() {
        consentInfoUpdated = false;
        // Request the latest consent information
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        if (Settings.getSavedLogLevel().isMediumOrAbove())
            Log.d("ARLabsApp", String.format("Init ConsentInfo Status: %s    (Settings %s)",
                    consentStatusName(consentInformation.getConsentStatus()),
                    consentStatusName(Settings.getInstance().getConsentStatus())));
        // Runs before the request returns, so Settings and ads are set from the cached status;
        // consentInfoUpdated is still false, so a cached UNKNOWN stays UNKNOWN rather than
        // becoming FAILED.
        updateConsentStatus();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation.requestConsentInfoUpdate(
                currentActivity,
                params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // Set before updateConsentStatus so an UNKNOWN returned by a completed
                        // update is stored as FAILED.
                        consentInfoUpdated = true;
                        if (Settings.getSavedLogLevel().isMediumOrAbove())
                            Log.d("ARLabsApp", String.format("Updated ConsentInfo Status: %s", consentStatusName(consentInformation.getConsentStatus())));
                        updateConsentStatus();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.w("ARLabsApp", formError.getMessage() );
                        consentInfoUpdated = true;
                        Log.d("ARLabsApp", String.format("Updated ConsentStatus FAILED    Status: %s", consentStatusName(consentInformation.getConsentStatus())));
                        // This path stores FAILED directly, so no analytics property or initAds
                        // call follows.
                        Settings.getInstance().setConsentStatus(ConsentStatus.FAILED);
                 }
                });
    }


    /**
     * isInitialization marks the automatic path started by getConsentState; only there does a load
     * failure store FAILED, while a failure for a form opened by showConsentDialog is only logged.
     */
    final void loadConsentForm(boolean isInitialization) {
        if (Settings.getSavedLogLevel().isMediumOrAbove())
            Log.d("ARLabsApp", String.format("Loading ConsentForm (isInitialization: %s)", Boolean.toString(isInitialization)));
        UserMessagingPlatform.loadConsentForm(
                this,
                new ConsentFormLoadListener(this, isInitialization),
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        if (Settings.getSavedLogLevel().isMediumOrAbove())
                            Log.d("ARLabsApp", "FAILED to load ConsentForm " + (isInitialization ? "Settings ConsentStatus to FAIL" : ""));
                        Log.w("ARLabsApp", formError.getMessage() );
                        if (isInitialization)
                            Settings.getInstance().setConsentStatus(ConsentStatus.FAILED);
                    }
                }
        );
    }

    /**
     * Does nothing when UMP reports no form; otherwise loads with isInitialization false, so the
     * form shows whatever the stored status.
     */
    public void showConsentDialog() {
        if (Settings.getSavedLogLevel().isMediumOrAbove())
            Log.w("ARLabsApp", "showConsentDialog");

        if (consentInformation.isConsentFormAvailable()) {
            loadConsentForm(false);
        }
    }

    /**
     * Free and Free_TimerPro take the UMP status, the listed paid and no-ads levels get
     * NOT_REQUIRED, and any other level keeps UNKNOWN; a Free user whose completed update still
     * reports UNKNOWN is stored as FAILED.
     */
    public void updateConsentStatus() {
        Settings settings = Settings.getInstance();
        Settings.UserLevel userLevel = settings.getUserLevel();

        int status = ConsentStatus.UNKNOWN;

        switch (userLevel) {
            case Free:
            case Free_TimerPro:
                status = consentInformation.getConsentStatus();
                if (status == ConsentStatus.UNKNOWN && consentInfoUpdated)
                    status = ConsentStatus.FAILED;
                break;
            case Pro:
            case Pro_NoLicense:
            case Free_BuyedPro_NoAds:
            case Free_PlayPass_NoAds:
                status = ConsentStatus.NOT_REQUIRED;
                break;
            default:
                break;
        }
        settings.setConsentStatus(status);
        String cls = consentStatusName(status);

        ARLabsApp.getInstance().setAnalyticsProperty("consent", cls);
        if (settings.getLogLevel().isMediumOrAbove())
            Log.d("ARLabsApp", String.format("Settings ConsentStatus to: %s", cls));

        // initAds runs on every call, including the early one in initConsent and the one after
        // each form dismissal.
        initAds();
    }

    /**
     * REQUIRED before the update finishes returns REQUIRED; after it, with a form available, it
     * starts loadConsentForm(true) and returns NOT_REQUIRED, and with no form falls through to
     * OBTAINED; UNKNOWN before the update returns REQUIRED; everything else, FAILED included,
     * returns OBTAINED.
     */
    public int getConsentState() {
        int status = Settings.getInstance().getConsentStatus();
        if (status == ConsentStatus.REQUIRED) {
            if (!consentInfoUpdated)
                return ConsentStatus.REQUIRED;
            if (consentInformation.isConsentFormAvailable()) {
                loadConsentForm(true);
                return ConsentStatus.NOT_REQUIRED;
            } else {
                Log.d("ARLabsApp", "Consent Form NOT Available");
            }
        } else if (!consentInfoUpdated && status == ConsentStatus.UNKNOWN) {
            return ConsentStatus.REQUIRED;
        } else
            return ConsentStatus.OBTAINED;
        return ConsentStatus.OBTAINED;
    }



}
