/*
 * Handles the consent form closing by refreshing the stored status through the owning class and
 * broadcasting ConsentOptions_Change, both before any error is examined.
 */
package com.selrovio.barometer;

import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    final ConsentFormLoadListener loadListener;

    ConsentFormDismissListener(ConsentFormLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        loadListener.activity.updateConsentStatus();
        EventNotifier.getInstance().dispatch(EventNotifier.Event.ConsentOptions_Change);
        if (formError != null) {
            Log.w("ARLabsApp", String.format("onConsentFormDismissed with Error: %s", formError.getMessage()));
            // Only the automatic initialization path retries by loading the form again; a
            // user-opened form that fails is just logged.
            if (loadListener.isInitialization)
                loadListener.activity.loadConsentForm(loadListener.isInitialization);
        }
    }
}
