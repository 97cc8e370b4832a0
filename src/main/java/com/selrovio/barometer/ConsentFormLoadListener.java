/*
 * Shows a loaded UMP consent form on the current activity, with a ConsentFormDismissListener that
 * carries the owning class and the isInitialization flag back for status updates and retries.
 */
package com.selrovio.barometer;

import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    final BaseConsentActivity activity;
    final boolean isInitialization;

    ConsentFormLoadListener(BaseConsentActivity activity, boolean isInitialization) {
        this.activity = activity;
        this.isInitialization = isInitialization;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        // On the initialization path the form is shown only while the stored status is REQUIRED or
        // UNKNOWN, so one that arrives after OBTAINED was stored is dropped; user-requested loads
        // always show.
        if (isInitialization &&
                !(Settings.getInstance().getConsentStatus() == BaseConsentActivity.ConsentStatus.REQUIRED ||
                        Settings.getInstance().getConsentStatus() == BaseConsentActivity.ConsentStatus.UNKNOWN
                )) {
            return;
        }
        if (activity.currentActivity != null) {
            if (Settings.getSavedLogLevel().isMediumOrAbove())
                Log.d("ARLabsApp", "Showing ConsentForm");
            consentForm.show(activity.currentActivity, new ConsentFormDismissListener(this));
        } else {
            if (Settings.getSavedLogLevel().isMediumOrAbove())
                Log.d("ARLabsApp", "DO NOT SHOW ConsentForm: No Current Activity");
            // With no activity to show on, the initialization path records FAILED; a user request
            // just ends.
            if (isInitialization)
                Settings.getInstance().setConsentStatus(BaseConsentActivity.ConsentStatus.FAILED);
        }

    }
}
