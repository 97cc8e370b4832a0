/*
 * Checks where altitude comes from. The first fix is answered by the GEONAMES_PREMIUM_SRTM1 web
 * source while the elevation tile downloads into the external cache. A second fix inside the same
 * tile is then answered OFFLINE from that file.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import com.selrovio.barometer.elevation.ElevationWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElevationTest {
    @Test
    public void elevationComesFromTheWebThenFromTheDownloadedTile() {
        AppHost.prepareDevice(true);
        AppHost.createService();
        AppHost.sendLocation(45.46, 9.19, 20);
        Status status = Status.getInstance();
        assertTrue(AppHost.waitFor(() -> status.mAltitudeGoodness != Status.Goodness.Invalid, 15000));
        // The tile is not there yet: it is downloading, and the next source in order answers.
        assertEquals(ElevationWebService.Sources.GEONAMES_PREMIUM_SRTM1, status.mWebElevation.mWebSource);
        assertEquals(152f, status.mCurrentAltitude, 0.5f);

        // The tile's name follows the fix: 45.46, 9.19 falls in N45E009, under dem/ in the
        // external cache.
        File tile = new File(AppHost.app().getExternalCacheDir(), "dem/N45E009.hgt.zip");
        assertTrue(AppHost.waitFor(tile::isFile, 15000));

        // Elsewhere in the same tile, the downloaded tile answers: the grid's bilinear value.
        AppHost.sendLocation(45.3, 9.8, 20);
        // The answer is stored before the altitude is worked out from it, so both are waited for.
        assertTrue(AppHost.waitFor(() -> status.mWebElevation != null
                && status.mWebElevation.mWebSource == ElevationWebService.Sources.OFFLINE
                && Math.abs(status.mCurrentAltitude - 106.4f) < 0.05f, 15000));
        assertEquals(106.4f, status.mCurrentAltitude, 0.05f);
    }
}
