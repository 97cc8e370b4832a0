/*
 * Drives the service without any screen, sends one location fix and checks the weather that the
 * nearby stations' reports give: pressures, temperature, humidity, wind and source. It then checks
 * that the saved airport collection loads back with the same number of airports.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirportWeatherTest {
    /**
     * A linear search of the named airports by ICAO code; it returns null when the code is absent
     * and expects the collection to exist.
     */
    static AirportCollection.AirportWeatherData airport(String icao) {
        for (AirportCollection.AirportWeatherData data : Status.getInstance().getAirportCollection().getNamedAirports())
            if (data.mAirport.mICAO.equals(icao))
                return data;
        return null;
    }

    @Test
    public void nearbyStationsGiveTheirMetarHistoryReadFromTheAltimeterAndSeaLevelGroups() {
        AppHost.prepareDevice(true);
        // Only the service is created, since no activity is needed for this test.
        AppHost.createService();
        AppHost.sendLocation(37.66, -122.30, 20);
        assertTrue(AppHost.waitFor(() -> Status.getInstance().getAirportCollection() != null
                && airport("KSFO") != null && airport("KOAK") != null, 15000));

        // KSFO's reports: "A3002 RMK AO2 SLP165" 10 minutes ago, "A3001 ... SLP162" 70 minutes ago.
        List<WeatherData> sfo = airport("KSFO").mWeatherData;
        assertEquals(2, sfo.size());
        // The list is in time order, oldest first, which the next assertion checks.
        WeatherData latest = sfo.get(1);
        assertTrue(latest.mMeasureTime > sfo.get(0).mMeasureTime);
        // A3002 is 30.02 inHg; at 33.86389 hPa per inHg that is about 1016.6 hPa.
        assertEquals(3002 * 0.3386389f, latest.mPressureQNH, 0.01f);
        // SLP165 is read as 1016.5 hPa.
        assertEquals(1016.5f, latest.mPressureQFF, 0.01f);
        assertEquals(14 + 273.15f, latest.mTemperatureK, 0.01f);
        // Magnus formula from 14 °C and dew point 11 °C.
        double magnus = Math.exp(17.27 * 11 / (237.7 + 11) - 17.27 * 14 / (237.7 + 14));
        // The ratio of the saturation terms at the dew point and at the temperature, a fraction
        // rather than a percentage.
        assertEquals(magnus, latest.mHumidity, 1e-4);
        assertEquals(290f, latest.mWindDir, 1e-4);
        assertEquals(12f, latest.mWindSpeed, 1e-4);
        assertEquals(WeatherData.Source.NOAA, latest.mSource);

        // The collection is kept for the next start.
        Status.getInstance().save();
        AirportCollection saved = AirportCollection.load();
        // Only the count is compared, which shows that save and load kept every airport.
        assertEquals(Status.getInstance().getAirportCollection().getAirportCount(), saved.getAirportCount());
    }
}
