// Stand-in for AdMob's interstitial (AdMob is not served by the registries). Nothing is fetched:
// a load gives a placeholder ad, shown as a plain full-screen box with a Close button; closing it
// dismisses the ad. An ad is shown once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Here this always succeeds on the main thread and ignores the unit id and request, while
        // AdMob fetches the ad and may call onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            if (callback != null)
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown", null));
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Button close = new Button(activity);
        close.setText("Close");
        close.setBackgroundColor(Color.LTGRAY);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(close);
        dialog.setOnDismissListener(d -> {
            if (callback != null)
                callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        if (callback != null)
            callback.onAdShowedFullScreenContent();
    }
}
