// Stand-in for the old AdMob ad request, under the name its caller (BarometerActivity) uses.
// a is the test-device id that stands for an emulator.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.List;

public final class b_2 {
    public static final String a = "EMULATOR";

    final List<String> testDevices;
    final Location location;

    b_2(List<String> testDevices, Location location) {
        this.testDevices = testDevices;
        this.location = location;
    }
}
