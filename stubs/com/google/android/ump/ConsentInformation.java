// Stand-in for the User Messaging Platform's consent information (see UserMessagingPlatform).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    static final int UNKNOWN = 0, REQUIRED = 2, OBTAINED = 3;

    private final SharedPreferences prefs;
    private boolean updated;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        int answered = prefs.getInt("status", UNKNOWN);
        if (answered != UNKNOWN)
            return answered;
        return updated ? REQUIRED : UNKNOWN;
    }

    public boolean isConsentFormAvailable() {
        return updated;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        if (activity == null) {
            failure.onConsentInfoUpdateFailure(new FormError("No activity"));
            return;
        }
        // Here the params are ignored and no server is asked, while the UMP SDK uses them to
        // decide whether consent is required.
        updated = true;
        success.onConsentInfoUpdateSuccess();
    }

    void answer(boolean consented) {
        // Either answer is a decision, so the form is not required any more.
        prefs.edit().putInt("status", OBTAINED).putBoolean("consented", consented).apply();
    }
}
