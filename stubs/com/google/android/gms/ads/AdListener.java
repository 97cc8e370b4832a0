// Stand-in for AdMob's banner listener (see AdView).
package com.google.android.gms.ads;

/**
 * Has only the load callbacks; the library's AdListener also has onAdOpened, onAdClosed and
 * onAdClicked.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
