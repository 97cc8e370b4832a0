// Stand-in for AdMob's own mediation adapter class (see com.google.android.gms.ads.AdView): it only
// names the network whose extras an AdRequest carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
