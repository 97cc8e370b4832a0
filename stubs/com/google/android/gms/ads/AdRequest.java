// Stand-in for AdMob's ad request (see AdView): holds the network extras given to it. Every device
// is a test device here, since no real ad is ever served, so test devices and a location change
// nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    /** The test-device id that stands for an emulator. */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private final Map<String, Bundle> networkExtras;

    private AdRequest(Map<String, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    /**
     * Always true, whereas the library checks this device's id against the test devices set on the
     * request.
     */
    public boolean isTestDevice(Context context) {
        return true;
    }

    public static class Builder {
        private final Map<String, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass.getName(), extras);
            return this;
        }

        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public Builder addNetworkExtras(com.google.a.a.b.a extras) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        /**
         * Nothing here reads the extras back, unlike the library's getNetworkExtrasBundle.
         */
        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
