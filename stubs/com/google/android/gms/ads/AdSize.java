// Stand-in for AdMob's ad size (see AdView): width and height in dp; -1 width means full width.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The context is ignored here, unlike AdMob, which sizes the banner from the device's screen.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The anchored adaptive banner is about 15 % of the width, between 50 and 90 dp.
        return new AdSize(width, Math.max(50, Math.min(90, width * 15 / 100)));
    }

    public int getHeight() {
        return height;
    }
}
