/*
 * Checks that an accurate fix is geocoded into the place name. DeviceGeocoder answers Milano, and
 * Status records the name, the fix it came from and no name-lookup failure.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class CityNameTest {
    @Test
    public void theLocalityOfAnAccurateFixBecomesThePlaceName() {
        DeviceGeocoder.locality = "Milano";
        AppHost.start();
        AppHost.sendLocation(45.46, 9.19, 20);
        Status status = Status.getInstance();
        // The lookup finishes in the background, so the name is polled for up to 15 s.
        assertTrue(AppHost.waitFor(() -> "Milano".equals(status.mLocationName), 15000));
        assertEquals(45.46, status.locationNameLocation.getLatitude(), 1e-6);
        assertFalse(status.mFails.mLocationNameFail.hasFailed());
    }
}
