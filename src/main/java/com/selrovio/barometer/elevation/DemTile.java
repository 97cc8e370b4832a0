package com.selrovio.barometer.elevation;

import android.location.Location;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A one-degree elevation tile. bounds is its south-west corner, with floored latitude and
 * longitude.
 */
public abstract class DemTile {
    /**
     * NaN never equals itself, so callers test for it with Double.compare or isNaN.
     */
    public static double NO_VALUE = Double.NaN;

    public TileLatLng bounds;
    double latStepMeters;
    double lonStepMeters;

    DemTile(TileLatLng bounds) {
        // NaN marks the metre-per-degree values as not yet computed. They are filled lazily on
        // first use.
        this.lonStepMeters = Double.NaN;
        this.latStepMeters = Double.NaN;

        this.bounds = bounds;
    }

    abstract double elevationAt(double lat, double lot);

    double getElevation(LatLng coordinates) {
        return elevationAt(coordinates.mLat, coordinates.mLon);
    }

    double metersPerLonDegree() {
        if (Double.isNaN(lonStepMeters)) {
            // Measured at the tile's middle latitude, because a longitude degree shrinks with
            // latitude. A tile at 45 uses 45.5.
            double lat = bounds.mLat + 0.5d;
            lonStepMeters = new LatLng(lat, bounds.mLon).distanceTo(lat, bounds.mLon + 1d) / 1d;
        }
        return lonStepMeters;
    }

    double metersPerLatDegree() {
        if (Double.isNaN(latStepMeters)) {
            // Measured northward from the south-west corner along the west edge.
            latStepMeters = bounds.distanceTo(bounds.mLat + 1d, bounds.mLon) / 1d;
        }
        return latStepMeters;
    }

    /**
     * Extends LatLng to provide a format for tile names
     */
    public final static class TileLatLng extends LatLng {
        public TileLatLng(LatLng coordinates) {
            // floor maps negative coordinates to the tile below them: latitude -0.3 falls in tile
            // -1 (S01).
            super(Math.floor(coordinates.mLat), Math.floor(coordinates.mLon));
        }

        public TileLatLng(Location coordinates) {
            super(Math.floor(coordinates.getLatitude()), Math.floor(coordinates.getLongitude()));
        }

        public TileLatLng(double lat, double lon) {
            super(Math.floor(lat), Math.floor(lon));
        }

        private static Pattern tilePattern;

        /**
         * Parses a tile name string
         *
         * @param tileName A string containing a tile name such as "N45E009"
         * @return The parsed tile, or null if the string contains no tile name
         */
        public static TileLatLng parse(String tileName) {
            if (tilePattern == null) {
                // Compiled lazily on first use. It takes two latitude digits and three longitude
                // digits. find() also matches a name embedded in a longer string.
                tilePattern = Pattern.compile("([NS])([0123456789]{2})([EW])([0123456789]{3})");
            }

            Matcher m = tilePattern.matcher(tileName);
            if (m.find() && m.groupCount() == 4) {
                double lat = Double.parseDouble(m.group(2));
                double lon = Double.parseDouble(m.group(4));
                if (m.group(1).equals("S"))
                    lat = -lat;
                if (m.group(3).equals("W"))
                    lon = -lon;
                return new TileLatLng(lat, lon);
            }
            return null;
        }

        /**
         * Checks whether a certain coordinate pair belongs to this tile
         *
         * @param lat Latitude
         * @param lon Longitude
         * @return True or false
         */
        public boolean containsCoordinates(double lat, double lon) {
            // Edges are inclusive, so a point on a shared edge belongs to both neighbouring tiles.
            return lat >= mLat && lat <= mLat + 1d && lon >= mLon && lon <= mLon + 1d;
        }

        /**
         * Checks whether a certain location belongs to this tile
         *
         * @param coordinates LatLng coordinates
         * @return True or false
         */
        public boolean contains(LatLng coordinates) {
            return containsCoordinates(coordinates.mLat, coordinates.mLon);
        }

        /**
         * Formats the tile name
         *
         * @return The tile name, e.g. "N45E009"
         */
        public String toTileName() {
            // Locale.US keeps ASCII digits. (45, 9) gives "N45E009" and (-1, -74) gives "S01W074".
            return String.format(Locale.US, "%c%02d%c%03d",
                    mLat >= 0d ? 'N' : 'S', (int) Math.abs(Math.floor(mLat)),
                    mLon >= 0d ? 'E' : 'W', (int) Math.abs(Math.floor(mLon)));
        }

        @Override
        public String toString() {
            return String.format("Tile: %.1f, %.1f", mLat, mLon);
        }
    }
}
