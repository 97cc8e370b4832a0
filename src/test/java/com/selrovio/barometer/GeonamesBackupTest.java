/*
 * Checks that a location whose nearest airport publishes no reports still gets weather, and that
 * the weather is marked as coming from Geonames. The test prepares a device, starts the service,
 * sends one fix and waits up to 15 s for Status to hold weather. It then checks the station, QNH,
 * temperature and freshness.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeonamesBackupTest {
    @Test
    public void aStationWithoutReportsFallsBackToGeonamesWeather() {
        AppHost.prepareDevice(true);
        AppHost.createService();
        // Olbia's airport publishes no reports: the Geonames backup gives the nearest station that does.
        AppHost.sendLocation(40.92, 9.50, 20);
        assertTrue(AppHost.waitFor(() -> Status.getInstance().getWeatherData() != null, 15000));

        WeatherData weather = Status.getInstance().getWeatherData();
        assertEquals(WeatherData.Source.GEONAMES, weather.mSource);
        assertEquals("LIML", Status.getInstance().getAirportWeatherData().mAirport.mICAO);
        assertEquals(1016f, weather.mPressureQNH, 1e-3);
        // Temperature is held in kelvin, so 18 °C is expected as 291.15.
        assertEquals(18 + 273.15f, weather.mTemperatureK, 1e-3);
        assertTrue(System.currentTimeMillis() - weather.mMeasureTime < 30 * 60000L);
    }
}
