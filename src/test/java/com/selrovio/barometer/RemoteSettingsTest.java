/*
 * Checks that Settings takes its default values from the app's remote-defaults XML. These cover
 * the elevation and HGT source lists, trend normalization, and the interstitial, restart-wait and
 * init-timeout periods in milliseconds. They also cover the Geonames backup flag and the S3 server
 * URL.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import com.selrovio.barometer.elevation.ElevationWebService.Sources;
import com.selrovio.barometer.elevation.HgtRepo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    @Test
    public void settingsTakeTheRemoteDefaultsOfTheAppsXml() {
        Settings settings = Settings.getInstance();
        // assertArrayEquals also checks the order of the elevation sources.
        assertArrayEquals(new Sources[]{Sources.OFFLINE, Sources.USGS, Sources.GEONAMES_PREMIUM_SRTM1,
                Sources.GEONAMES_PREMIUM_ASTER, Sources.GOOGLE}, settings.getElevationSources());
        assertArrayEquals(new HgtRepo.Sources[]{HgtRepo.Sources.OwnS3Server, HgtRepo.Sources.OwnServer}, settings.getHgtSources());
        assertEquals(-0.8f, settings.getTrendNormalization(), 1e-6);
        assertEquals(10 * 60 * 1000L, settings.getInterstitialPeriodMs());
        // Three hours expressed in milliseconds.
        assertEquals(3 * 60 * 60 * 1000L, settings.getRestartWaitPeriodMs());
        assertEquals(1000L, settings.getInitTimeoutMs());
        assertTrue(settings.isBackupGeonamesEnabled());
        assertEquals("http://127.0.0.1:8737/s3/", settings.getOwnS3ServerUrl());
    }
}
