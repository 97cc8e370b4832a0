// Stand-in for the old AdMob interstitial (com.google.android.gms.ads.InterstitialAd). As with the
// new interstitial, nothing is fetched: a load gives a placeholder ad that shows as a plain box.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private com.google.android.gms.ads.interstitial.InterstitialAd loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        com.google.android.gms.ads.interstitial.InterstitialAd.load(context, adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                loaded = ad;
                if (listener != null)
                    listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    public void show() {
        if (loaded != null && context instanceof Activity) {
            // The listener is never told here that the ad opened or closed, unlike AdMob, which
            // calls onAdOpened and onAdClosed.
            loaded.show((Activity) context);
            loaded = null;
        }
    }
}
