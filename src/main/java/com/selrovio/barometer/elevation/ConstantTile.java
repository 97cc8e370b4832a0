/*
 * Elevation tile that returns one fixed elevation, zero unless given, for every lookup, whatever
 * coordinates are asked.
 */
package com.selrovio.barometer.elevation;

public class ConstantTile extends DemTile {
    ConstantTile(TileLatLng bounds) {
        super(bounds);
        constantElevation = 0;
    }

    ConstantTile(TileLatLng bounds, double elevation) {
        super(bounds);
        constantElevation = elevation;
    }

    double constantElevation;
    @Override
    double elevationAt(double lat, double lot) {
        return constantElevation;
    }
}
