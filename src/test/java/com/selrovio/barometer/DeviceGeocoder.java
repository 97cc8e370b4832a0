/*
 * Replaces Geocoder under Robolectric when a test lists it in @Config shadows. It reports the
 * service as present and answers reverse lookups from the static locality.
 */
package com.selrovio.barometer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service, answering with the locality a test gives.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Static and set by each test; null makes every lookup return an empty list.
     */
    static String locality;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // At most one address is returned, carrying the queried coordinates, whatever maxResults
        // asks for.
        List<Address> addresses = new ArrayList<>();
        if (locality != null) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality(locality);
            addresses.add(address);
        }
        return addresses;
    }
}
