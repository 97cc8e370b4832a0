/*
 * Checks model rules that need no running service. These cover user levels and ads, units chosen
 * by locale, pressure trends computed by PressureStats with its tide model, how Status picks the
 * pressure source, pruning of old measures, and region detection. Several tests change the
 * Settings, Status and PressureStats singletons directly and then read back the derived values.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    @Test
    public void userLevelsAndAdsFollowPurchaseAndConsent() {
        Settings settings = Settings.getInstance();
        settings.setUserLevel(Settings.UserLevel.Free_BuyedPro_NoAds);
        assertEquals(Settings.UserLevel.Free_BuyedPro_NoAds, settings.getUserLevel());
        assertFalse(settings.isAdsAllowed());
        // This build keeps only the purchased levels; any other becomes Free.
        settings.setUserLevel(Settings.UserLevel.Pro);
        assertEquals(Settings.UserLevel.Free, settings.getUserLevel());
        settings.setConsentStatus(BaseConsentActivity.ConsentStatus.REQUIRED);
        assertFalse(settings.isAdsAllowed());
        settings.setConsentStatus(BaseConsentActivity.ConsentStatus.OBTAINED);
        assertTrue(settings.isAdsAllowed());
        // OBTAINED is stored in the settings preferences as the int 3 under "consent_status".
        assertEquals("OBTAINED is kept", 3, AppHost.app().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).getInt("consent_status", -1));
    }

    @Test
    public void unitsDefaultByCountryUntilChosen() {
        Locale before = Locale.getDefault();
        try {
            // Clearing the preferences lets the locale decide each unit, as no unit has been
            // chosen yet.
            AppHost.app().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit().clear().commit();
            Locale.setDefault(Locale.US);
            Settings.getInstance().loadSettingsValues();
            assertEquals(3, Settings.getInstance().getPressureUnit());   // inHg
            assertEquals(1, Settings.getInstance().getLengthUnit());     // feet
            assertEquals(1, Settings.getInstance().getTemperatureUnit());// Fahrenheit
            Locale.setDefault(Locale.ITALY);
            Settings.getInstance().loadSettingsValues();
            assertEquals(0, Settings.getInstance().getPressureUnit());
            assertEquals(0, Settings.getInstance().getLengthUnit());
            // A stored unit overrides the locale, so the value 2 survives the switch back to US.
            AppHost.app().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit().putInt("pressure_unit", 2).commit();
            Locale.setDefault(Locale.US);
            Settings.getInstance().loadSettingsValues();
            assertEquals(2, Settings.getInstance().getPressureUnit());
        } finally {
            // The default locale is restored even on failure, so later tests see the locale they
            // started with.
            Locale.setDefault(before);
        }
    }

    @Test
    public void theThreeHourTrendIsTheRegressionSlopeInHectopascalsPerHour() {
        long now = System.currentTimeMillis();
        // An older sample 150 minutes back at 1000 hPa, with no sea-level pressure.
        AppHost.addSample(now - 150 * 60000L, 1000f, Float.NaN);
        Status.getInstance().mCorrectedPressure = 1003f;
        Status.getInstance().mSeaLevelPressure = Float.NaN;
        Status.getInstance().mPressureTime = now;
        Status.getInstance().mPressureGoodness = Status.Goodness.Inaccurate;
        // addSample records the current Status values as a second sample at now with 1003 hPa,
        // giving a rise of 3 hPa over 2.5 h, which is 1.2 hPa/h before the tide is removed.
        PressureStats.getInstance().addSample();
        // 3 hPa in 2.5 h, less the daily tide the model removes at this place and hour.
        assertEquals(1.2f, PressureStats.getInstance().getTrend3h(), 0.4f);
        // Samples spanning only 2.5 h leave the 12-hour trend as NaN.
        assertTrue(Float.isNaN(PressureStats.getInstance().getTrend12h()));
    }

    @Test
    public void theTideModelFollowsAFarMoveAndASensorWithoutTrendIsCappedAtApproximated() {
        PressureStats stats = PressureStats.getInstance();
        stats.getSamples().clear();
        long now = System.currentTimeMillis();
        // The first sample is at longitude 10 and the last two at longitude 100, all on the
        // equator.
        double[][] places = {{0, 10}, {0, 100}, {0, 100}};   // then 10 000 km east
        for (int i = 0; i < places.length; i++) {
            // Samples at now − 2 h, now − 1 h and now, all at 1000 hPa, with trends updated after
            // each one so the model sees the move.
            AppHost.addSample(now - (2 - i) * 3600000L, 1000f, 1000f);
            stats.getLatestSample().setLatitude((float) places[i][0]);
            stats.getLatestSample().setLongitude((float) places[i][1]);
            stats.updateTrends();
        }
        // The expected trend regresses 1000 minus the tide of the new place (0, 100) over all
        // three samples, including the one taken at longitude 10.
        PressureTideModel there = new PressureTideModel(0, 100);
        org.apache.commons.math3.stat.regression.SimpleRegression regression = new org.apache.commons.math3.stat.regression.SimpleRegression(true);
        for (PressureStats.Sample s : stats.getSamples())
            regression.addData(s.getTime(), 1000 - there.computeTide(s.getTime()));
        // The slope is in hPa per millisecond, and 3.6e6 ms per hour turns it into hPa per hour.
        assertEquals(regression.getSlope() * 3.6e6, stats.getTrend3h(), 1e-3);

        // No reading yet and no trend: the sensor is no better than Invalid, so a report an hour
        // and a half old, Approximated, is the source.
        stats.getSamples().clear();
        // With no samples left, updating leaves the sensor with no trend.
        stats.updateTrends();
        Status status = Status.getInstance();
        status.setBarometerPresent(true);
        status.mPressureGoodness = Status.Goodness.Invalid;
        AirportCollection.AirportWeatherData data = new AirportCollection.AirportWeatherData();
        data.mWeatherData = new ArrayList<>();
        data.mWeatherData.add(new WeatherData(now - 90 * 60000L, 1013f, -1f, 290f, 0.5f, 0f, 5f, WeatherData.Source.NOAA));
        AirportCollection airports = new AirportCollection();
        airports.mCurrentAirportData = data;
        status.getAirportCollection();
        status.setAirportCollection(airports);
        // The sensor at Invalid loses to the 90-minute-old NOAA report, so the airport becomes the
        // pressure source.
        assertEquals(Status.PressureSource.Airport, status.getPressureSource());
    }

    @Test
    public void measuresOlderThanSevenDaysArePrunedAllOfThem() {
        AirportCollection.AirportWeatherData data = new AirportCollection.AirportWeatherData();
        data.mWeatherData = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Measures 9, 8 and 1 days old, so two of them are older than seven days.
        for (long age : new long[]{9, 8, 1})
            data.mWeatherData.add(new WeatherData(now - age * 24 * 3600000L, 1013f, -1f, 290f, 0.5f, 0f, 5f, WeatherData.Source.NOAA));
        // pruneOldData returns true here, where measures were removed, and both old ones go,
        // leaving only the one-day-old measure.
        assertTrue(data.pruneOldData());
        assertEquals(1, data.mWeatherData.size());
        assertEquals(now - 24 * 3600000L, data.mWeatherData.get(0).mMeasureTime);
    }

    /**
     * Builds a bare Location with only latitude and longitude set, under the provider name "test".
     */
    private static Location at(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void regionsCoverTheUsgsAreaAndTheLandBelowSeaLevel() {
        RegionDetector regions = RegionDetector.getInstance();
        assertTrue(regions.isInSupportedRegion(at(39.7, -105.0)));   // Denver
        assertTrue(regions.isInSupportedRegion(at(61.2, -149.9)));   // Anchorage
        assertFalse(regions.isInSupportedRegion(at(45.46, 9.19)));   // Milan
        assertFalse(regions.isInSupportedRegion(at(28.0, -90.0)));   // Gulf of Mexico, between (0,0) and the coarse ring
        assertTrue(regions.isInMixedRegion(at(31.5, 35.5)));        // Dead Sea
        assertTrue(regions.isInMixedRegion(at(14.0, 40.5)));        // Danakil
        assertFalse(regions.isInMixedRegion(at(7.0, 20.0)));        // Central Africa, between (0,0) and Danakil
        assertFalse(regions.isInMixedRegion(at(45.46, 9.19)));
    }
}
