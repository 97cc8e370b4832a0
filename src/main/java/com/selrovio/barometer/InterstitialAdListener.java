/*
 * Ad listener that passes the load event straight to the old main screen.
 */
package com.selrovio.barometer;

import com.google.android.gms.ads.AdListener;

/**
 * The old main screen shows its interstitial as soon as it is loaded.
 */
class InterstitialAdListener extends AdListener {
    private final BarometerActivity activity;

    InterstitialAdListener(BarometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        // The ad is shown from the load callback itself, so no separate show step is needed.
        activity.showInterstitial();
    }
}
