// Stand-in for AdMob's ad request (see AdView): holds the network extras, test devices and location
// given to it. Every device is a test device here, since no real ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    /** The test-device id that stands for an emulator. */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private final Map<String, Bundle> networkExtras;
    final List<String> testDevices;
    final Location location;

    private AdRequest(Map<String, Bundle> networkExtras, List<String> testDevices, Location location) {
        this.networkExtras = networkExtras;
        this.testDevices = testDevices;
        this.location = location;
    }

    public boolean isTestDevice(Context context) {
        return true;
    }

    public static class Builder {
        private final Map<String, Bundle> networkExtras = new HashMap<>();
        private final List<String> testDevices = new ArrayList<>();
        private Location location;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass.getName(), extras);
            return this;
        }

        public Builder addTestDevice(String testDevice) {
            testDevices.add(testDevice);
            return this;
        }

        public Builder addNetworkExtras(com.google.a.a.b.a extras) {
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras), new ArrayList<>(testDevices), location);
        }
    }
}
