/*
 * Checks that GPS fixes with good DOP values give an Accurate GPS altitude taken from the NMEA GGA
 * sentence, and that the altitude then becomes the current altitude source. The test enables the
 * GPS feature and provider on the shadow LocationManager and starts the service without an
 * altitude. It feeds rounds of GSA and GGA sentences plus GPS-provider fixes, then checks the
 * altitude held in Status. Last, it sends a nearby fix and a pressure reading and checks which
 * source is chosen.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsAltitudeTest {
    /**
     * The checksum XORs every character between the leading '$' and the trailing '*', which is why
     * the sentences end in '*'. It is appended as two uppercase hex digits, so a sum of 10 becomes
     * "0A".
     */
    static String nmea(String sentence) {
        int checksum = 0;
        for (char c : sentence.substring(1, sentence.length() - 1).toCharArray())
            checksum ^= c;
        return sentence + String.format("%02X", checksum);
    }

    @Test
    public void gpsFixesWithGoodDopGiveAnAccurateAltitudeFromNmea() {
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locationManager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost.prepareDevice(true, false);
        AppHost.createService();
        AppHost.sendPressure(1000f);
        // No altitude yet: the service asks the GPS for one.
        assertEquals(BarometerService.LocationMode.GpsActive, BarometerService.getServiceStatus().locationMode);
        assertTrue(Status.getInstance().mGpsAltitudeSearch);

        // Fix type 3 with PDOP 1.1, HDOP 0.9 and VDOP 0.8 in its last three fields.
        String gsa = nmea("$GPGSA,A,3,04,05,09,12,24,25,29,31,,,,,1.1,0.9,0.8*");
        // The altitude field is 245.3 m, the value expected later as the GPS altitude.
        String gga = nmea("$GPGGA,120000.00,4527.600,N,00911.400,E,1,08,0.9,245.3,M,47.0,M,,*");
        // Five rounds, each sending GSA, then GGA, then a GPS-provider fix, with 200 ms let pass
        // between rounds, because the condition given to waitFor is never true.
        for (int i = 0; i < 5; i++) {
            shadowOf(locationManager).simulateNmeaMessage(gsa, System.currentTimeMillis());
            shadowOf(locationManager).simulateNmeaMessage(gga, System.currentTimeMillis());
            Location fix = AppHost.location(45.46, 9.19, 5);
            fix.setProvider(LocationManager.GPS_PROVIDER);
            shadowOf(locationManager).simulateLocation(fix);
            AppHost.waitFor(() -> false, 200);
        }
        Status status = Status.getInstance();
        assertEquals(Status.Goodness.Accurate, status.mGpsAltitude.mGoodness);
        assertEquals(245.3f, status.mGpsAltitude.mAltitude, 1e-3);

        // The new fix is about 0.0001° from the GPS fix, and the following pressure reading is
        // what makes the service choose an altitude source.
        AppHost.sendLocation(45.4601, 9.1901, 5);
        AppHost.sendPressure(1000f);
        assertEquals(Status.AltitudeSource.Gps, status.mCurrentAltitudeSource);
        assertEquals(245.3f, status.mCurrentAltitude, 1e-3);
    }
}
