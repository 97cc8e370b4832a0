/*
 * Sends a mid-Atlantic fix to a freshly created service on a device prepared with
 * prepareDevice(true, false). It then waits until the airport web lookup has failed and no search
 * is still running. It expects no airport collection, the failure still marked failing and shown
 * as AIRPORT_NETWORK_FAIL, and the offline elevation source giving 0 m.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFailureTest {
    @Test
    public void withTheServersUnreachableTheAirportSearchFailsAndIsHeldBack() {
        AppHost.prepareDevice(true, false);
        AppHost.createService();
        AppHost.sendLocation(30.0, -40.0, 20);
        Status status = Status.getInstance();
        assertTrue(AppHost.waitRunning(() -> status.mFails.mWebAirportFail.hasFailed() && !status.mAirportSearch, 30));
        assertNull(status.getAirportCollection());
        assertTrue(status.mFails.mWebAirportFail.isFailing());
        assertTrue(status.mWarnings.contains(Status.Warning.AIRPORT_NETWORK_FAIL));
        // Mid-Atlantic: the world areas mark ocean, whose elevation is 0 m without any download.
        assertEquals(com.selrovio.barometer.elevation.ElevationWebService.Sources.OFFLINE, status.mWebElevation.mWebSource);
        assertEquals(0f, status.mCurrentAltitude, 1e-6);
    }
}
