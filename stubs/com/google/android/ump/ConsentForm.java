// Stand-in for the User Messaging Platform's consent form (see UserMessagingPlatform): a plain
// dialog whose two buttons record the user's answer.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    /**
     * Unlike the UMP form, this shows a plain two-button dialog and never hands the listener a
     * FormError.
     */
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("May this app show personalised ads?")
                .setPositiveButton("Consent", (dialog, which) -> {
                    information.answer(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    information.answer(false);
                    listener.onConsentFormDismissed(null);
                })
                .setCancelable(false)
                .show();
    }
}
