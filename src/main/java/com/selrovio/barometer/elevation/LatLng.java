/*
 * Immutable latitude/longitude pair in decimal degrees that can serve as a sorted or hashed key
 * and measure distances to other points.
 */
package com.selrovio.barometer.elevation;

import android.location.Location;

import java.io.Serializable;
import java.util.Locale;

/**
 * A class for the storage of pairs latitude (dec. deg, WGS84) - longitude (dec. deg, WGS84)
 */
public class LatLng implements Serializable, Comparable<LatLng> {

    private static final long serialVersionUID = 0;

    public final double mLat;
    public final double mLon;


    public LatLng(Location coords) {
        mLat = coords.getLatitude();
        mLon = coords.getLongitude();
    }

    public LatLng(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    @Override
    public int compareTo(LatLng another) {
        // Orders by latitude first and uses longitude only on ties, so (45, 9) sorts before (45,
        // 10) and both before (46, 0).
        int num = Double.compare(mLat, another.mLat);
        if (num == 0) {
            num = Double.compare(mLon, another.mLon);
        }
        return num;
    }

    public float distanceTo(double lat, double lon) {
        float[] dist = new float[1];
        // Location.distanceBetween writes the distance in meters into the first array slot.
        Location.distanceBetween(mLat, mLon, lat, lon, dist);
        return dist[0];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng))
            return false;
        if (o == this)
            return true;
        LatLng rhs = (LatLng) o;
        return rhs.mLat == this.mLat && rhs.mLon == this.mLon;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits((float) mLat) ^ Float.floatToIntBits((float) mLon);
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal separator a dot, giving for example 45.12345,9.00000
        // whatever the device language.
        return String.format(Locale.US, "%.5f,%.5f", mLat, mLon);
    }
}
