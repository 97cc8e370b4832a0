// Stand-in for Google's User Messaging Platform (consent; not served by the registries). There is no
// consent server: this device is treated as one where consent is required until the user answers the
// form, a plain dialog with "Consent" and "Do not consent". The answer is kept in the app's prefs.
// Consent status values: 0 unknown, 1 not required, 2 required, 3 obtained.
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static ConsentInformation information;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null)
            information = new ConsentInformation(context.getApplicationContext());
        return information;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        ConsentInformation info = getConsentInformation(context);
        // Here the answer comes at once, before this returns, while the UMP SDK loads the form
        // asynchronously.
        if (info.isConsentFormAvailable())
            success.onConsentFormLoadSuccess(new ConsentForm(info));
        else
            failure.onConsentFormLoadFailure(new FormError("No consent form available"));
    }
}
