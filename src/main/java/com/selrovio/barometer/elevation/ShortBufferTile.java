/*
 * Elevation tile backed by a square grid of signed 16-bit samples spanning one degree per side;
 * lookups interpolate bilinearly between the four surrounding samples, skipping void ones.
 */
package com.selrovio.barometer.elevation;

import android.os.SystemClock;

import java.nio.ShortBuffer;

/**
 * An efficient implementation of DemTile based on ShortBuffer
 */
/*package*/ class ShortBufferTile extends DemTile {

    public double step;
    public int size;

    public ShortBuffer grid;
    public long lastAccessTime;


    ShortBufferTile(TileLatLng bounds, ShortBuffer buffer) {
        super(bounds);
        grid = buffer;
        // Side length comes from the buffer length: 1201 x 1201 samples give size 1201 and a step
        // of 1/1200 degree.
        size = (int) Math.sqrt(buffer.limit());
        step = 1d / (size - 1);
        lastAccessTime = SystemClock.elapsedRealtime();
    }

    @Override
    double elevationAt(double lat, double lon) {
        lastAccessTime = SystemClock.elapsedRealtime();

        lat -= bounds.mLat;
        lon -= bounds.mLon;

        // Clamping to size - 2 lets a point on the north or east edge use the last cell with a
        // fraction of 1 instead of indexing past the grid.
        int iLat = Math.min((int) Math.floor(lat / step), size - 2);
        int iLon = Math.min((int) Math.floor(lon / step), size - 2);

        double kLat = (lat - iLat * step) / step;
        double kLon = (lon - iLon * step) / step;
        double kLatInv = 1d - kLat;
        double kLonInv = 1d - kLon;

        // Rows run north to south, so the row index is flipped: the southern edge maps to the last
        // row, and the north corners sit one row above.
        iLat = size - 1 - iLat;
        int iSW = iLon + size * (iLat);
        int iSE = iLon + 1 + size * (iLat);
        int iNW = iLon + size * (iLat - 1);
        int iNE = iLon + 1 + size * (iLat - 1);

        if (iNW < 0 || iSE >= grid.limit()) {
            return DemTile.NO_VALUE;
        }

        double sum = 0, weights = 0;

        // -32768 marks a void sample; it is skipped and the final division renormalizes the
        // remaining weights.
        short value = grid.get(iSW);
        if (value != -32768) {
            double w = kLatInv * kLonInv;
            sum += w * value;
            weights += w;
        }

        value = grid.get(iSE);
        if (value != -32768) {
            double w = kLatInv * kLon;
            sum += w * value;
            weights += w;
        }
        value = grid.get(iNW);
        if (value != -32768) {
            double w = kLat * kLonInv;
            sum += w * value;
            weights += w;
        }
        value = grid.get(iNE);
        if (value != -32768) {
            double w = kLat * kLon;
            sum += w * value;
            weights += w;
        }
        if (weights < 1e-5d) {
            return NO_VALUE;
        } else {
            return sum / weights;
        }
    }
}
