// Stand-in for the old AdMob ad request builder, under the name its caller uses:
// a(String) = addTestDevice, a(extras) = addNetworkExtras, a(Location) = setLocation, a() = build.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    private final List<String> testDevices = new ArrayList<>();
    private Location location;

    public d_2 a(String testDevice) {
        testDevices.add(testDevice);
        return this;
    }

    public d_2 a(com.google.a.a.b.a extras) {
        return this;
    }

    public d_2 a(Location location) {
        this.location = location;
        return this;
    }

    public b_2 a() {
        return new b_2(new ArrayList<>(testDevices), location);
    }
}
