/*
 * Holds a latitude, longitude and time as plain fields so that a position can be serialized,
 * copied and measured against other points. A separate pair of static helpers stores an android
 * Location in a Bundle and reads it back, and these also keep accuracy and altitude when present.
 */
package com.selrovio.utils;

import android.location.Location;
import android.os.Bundle;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SerializableLocation implements Serializable {
    private static final long   serialVersionUID = 1L;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public double mLatitude;
    public double mLongitude;
    /**
     * Stays 0 when built only from coordinates.
     */
    public long mTime = 0;

    public SerializableLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public SerializableLocation(final SerializableLocation location) {
        mLatitude = location.mLatitude;
        mLongitude = location.mLongitude;
        mTime = location.mTime;
    }

    public SerializableLocation(final Location location) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mTime = location.getTime();
    }

    public float distanceTo(double latitude, double longitude) {
        // distanceBetween writes the distance in meters into element 0 of the static array, and
        // that value is then returned.
        Location.distanceBetween(mLatitude, mLongitude, latitude, longitude, distanceResult);
        return distanceResult[0];
    }

    public float distanceToLocation(final Location location) {
        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), distanceResult);
        return distanceResult[0];
    }

    public void copyFrom(SerializableLocation location) {
        mLatitude = location.mLatitude;
        mLongitude = location.mLongitude;
        mTime = location.mTime;
    }

    /**
     * One static array for the whole class, so every instance writes its distance results into it.
     */
    final static float[] distanceResult = new float[1];

    @Override
    public String toString() {
        // A null locale applies no localization, so '.' is always the decimal separator. The time
        // is formatted as month-day hour:minute in the default time zone.
        return String.format((Locale)null, "%.5f\u00B0,%.5f\u00B0 [%s]", mLatitude, mLongitude, dateFormat.format(mTime));
    }


    /**
     * Сохранить Location в Bundle
     */
    public static Bundle toBundle(Location location) {
        Bundle res = new Bundle();
        // A null location gives an empty Bundle, and fromBundle turns that back into null because
        // "Provider" is missing.
        if (location != null) {
            res.putString("Provider", location.getProvider());
            res.putDouble("Latitude", location.getLatitude());
            res.putDouble("Longitude", location.getLongitude());
            res.putLong("Time", location.getTime());
            // extras
            if (location.hasAccuracy()) {
                res.putFloat("Accuracy", location.getAccuracy());
            }
            if (location.hasAltitude()) {
                res.putDouble("Altitude", location.getAltitude());
            }
        }
        return res;
    }


    /**
     * Extract Location from Bundle (if not saved returns null)
     */
    public static Location fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Location location = null;
        String provider = bundle.getString("Provider");
        if (provider != null) {
            location = new Location(provider);
            // Missing coordinates become NaN, and a missing time becomes 0.
            location.setLatitude(bundle.getDouble("Latitude", Double.NaN));
            location.setLongitude(bundle.getDouble("Longitude", Double.NaN));
            location.setTime(bundle.getLong("Time"));
            float accuracy = bundle.getFloat("Accuracy", Float.NaN);
            // NaN is the marker for "not stored", so accuracy is set only if toBundle wrote it.
            if (!Float.isNaN(accuracy)) {
                location.setAccuracy(accuracy);
            }
            double altitude = bundle.getDouble("Altitude", Double.NaN);
            if (!Double.isNaN(altitude)) {
                location.setAltitude(altitude);
            }
        }
        return location;
    }
}
