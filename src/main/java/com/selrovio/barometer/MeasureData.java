/*
 * Value holder that fromStatus fills from a Status in one pass. It turns a missing pressure into 0
 * and rates the last location's accuracy. When the place has no name, it is shown as formatted
 * coordinates.
 */
package com.selrovio.barometer;

import android.location.Location;

/**
 * One measurement for the old main screen, taken from Status: pressure, altitude and place with
 * how good each is, and whether a search for them is running.
 */
class MeasureData {
    float pressure;
    boolean pressureValid;
    float altitude;
    Status.Goodness altitudeAccuracy = Status.Goodness.Invalid;
    Status.Goodness locationAccuracy = Status.Goodness.Invalid;
    boolean searchingLocation;
    boolean updatingLocation;
    boolean searchingAltitude;
    String locationName = "";
    Location location;

    static MeasureData fromStatus(Status status) {
        MeasureData data = new MeasureData();
        data.pressure = status.getBestPressure();
        // A NaN pressure is stored as 0 so that it can be drawn. Validity comes separately from
        // the pressure goodness, not from this value.
        if (Float.isNaN(data.pressure))
            data.pressure = 0;
        data.pressureValid = status.mPressureGoodness.isValid();
        data.altitude = status.mCurrentAltitude;
        data.altitudeAccuracy = status.mAltitudeGoodness;
        data.location = status.lastLocation;
        data.locationAccuracy = locationGoodness(status.lastLocation);
        data.searchingLocation = status.mActiveLocationSearch;
        data.updatingLocation = status.mLocationNameSearch;
        // Altitude counts as being searched while either the GPS search or the web elevation
        // search is running.
        data.searchingAltitude = status.mGpsAltitudeSearch || status.mWebElevationSearch;
        // The name is used only when it is non-empty. Otherwise the coordinates are shown, and
        // with no location the name stays empty.
        if (status.mLocationName != null && !status.mLocationName.isEmpty())
            data.locationName = status.mLocationName;
        else if (status.lastLocation != null)
            data.locationName = UnitSettings.Formatters.formatLatitude(status.lastLocation.getLatitude()) + " "
                    + UnitSettings.Formatters.formatLongitude(status.lastLocation.getLongitude());
        return data;
    }

    /**
     * A fix within 100 m is accurate, within 1 km approximated, coarser ones inaccurate.
     */
    static Status.Goodness locationGoodness(Location location) {
        // Example: an accuracy of 50 m gives Accurate, 500 m gives Approximated, and 1500 m or no
        // accuracy at all gives Inaccurate.
        if (location == null)
            return Status.Goodness.Invalid;
        if (!location.hasAccuracy() || location.getAccuracy() > 1000)
            return Status.Goodness.Inaccurate;
        return location.getAccuracy() <= 100 ? Status.Goodness.Accurate : Status.Goodness.Approximated;
    }
}
