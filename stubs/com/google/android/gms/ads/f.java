// Stand-in for the old AdMob interstitial, under the name its caller uses: a(String) = setAdUnitId,
// a(listener) = setAdListener, a(request) = loadAd, a() = isLoaded, b() = show. As with the new
// interstitial, nothing is fetched: a load gives a placeholder ad that shows as a plain box.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class f {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private InterstitialAd loaded;

    public f(Context context) {
        this.context = context;
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    public void a(b_2 request) {
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                loaded = ad;
                if (listener != null)
                    listener.onAdLoaded();
            }
        });
    }

    public boolean a() {
        return loaded != null;
    }

    public void b() {
        if (loaded != null && context instanceof Activity) {
            loaded.show((Activity) context);
            loaded = null;
        }
    }
}
