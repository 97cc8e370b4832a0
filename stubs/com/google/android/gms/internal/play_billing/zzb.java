// Stand-in for Google Play Billing's internal logger (not served by the registries): a warning to logcat.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zzb {
    public static void zzk(String tag, String message) {
        Log.w(tag, message);
    }
}
