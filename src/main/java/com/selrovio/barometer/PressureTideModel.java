/*
 * Models the daily pressure tide at a location as three summed sine waves, one with a one-day
 * period and two with a half-day period. setLocation derives the amplitudes from latitude and a
 * phase shift from longitude, and computeTide evaluates the sum at a given time.
 */
package com.selrovio.barometer;

import android.location.Location;

public class PressureTideModel {
    double latitude;
    double longitude;

    double amplitude1; // Diurnal amplitude
    double amplitude2; // Semi-diurnal amplitude
    double amplitude3; // Latitude-dependent semi-diurnal amplitude
    
    double phaseOffset; // Longitude-based phase offset

    public PressureTideModel(double lat, double lon) {
        setLocation(lat, lon);
    }

    public PressureTideModel(Location location) {
        setLocation(location.getLatitude(), location.getLongitude());
    }

    public void setLocation(double lat, double lon) {

        latitude = lat;
        longitude = lon;
        // Angle from the pole, so sin(lat_rad) is the cosine of latitude: at the equator
        // amplitude1 is 0.593 and amplitude2 1.16, both 0 at a pole, while amplitude3 runs from
        // -0.0425 to 0.085.
        double lat_rad = Math.PI * (90 - latitude) / 180.0;

        amplitude1 = 0.593 * Math.sin(lat_rad) * Math.sin(lat_rad) * Math.sin(lat_rad);
        amplitude2 = (2.0 * 0.58) * Math.sin(lat_rad) * Math.sin(lat_rad) * Math.sin(lat_rad);

        amplitude3 = 0.5 * (3 * Math.cos(lat_rad) * Math.cos(lat_rad) - 1) * 0.085;


        phaseOffset = longitude / 360.0;
    }

    public double computeTide(double localTimeMs) { 
        // Fraction of the day plus the longitude offset, in radians
        double timeInDays = (localTimeMs)/(1000.0*60*60*24);
        // Only the fractional day is kept before phaseOffset is added: 6 hours (21,600,000 ms) at
        // longitude 90 gives 0.25 + 0.25, an angle of pi.
        double localTimeInHours = 2 * Math.PI * (timeInDays - Math.floor(timeInDays) + phaseOffset);

        // Calculate the components of the model
        double m1 = amplitude1 * Math.sin(1.0 * (localTimeInHours) + 0.20943951023931953);
        double m2 = amplitude2 * Math.sin(2.0 * (localTimeInHours) + 2.7576202181510405);
        double m3 = amplitude3 * Math.sin(2.0 * (localTimeInHours) + 2.0594885173533086);

        return m1 + m2 + m3;
    }


    public double getTide(long localTimeMs) {
        return computeTide(localTimeMs);
    }
}
