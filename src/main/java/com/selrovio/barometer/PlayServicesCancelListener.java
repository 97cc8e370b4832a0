/*
 * Holds the activity and finishes it when the dialog this listener is set on is cancelled; the
 * dialog itself is left alone.
 */
package com.selrovio.barometer;

import android.content.DialogInterface;

/**
 * Cancelling the Google Play services error dialog of the old main screen leaves the screen.
 */
class PlayServicesCancelListener implements DialogInterface.OnCancelListener {
    private final BarometerActivity activity;

    PlayServicesCancelListener(BarometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
