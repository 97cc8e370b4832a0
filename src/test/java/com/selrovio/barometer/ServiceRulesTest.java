/*
 * Checks the failure back-off rules of Status.Fail and Status.WebFail. It also checks that
 * BridgeJobService starts the service from a plain job only when the service is not Idle, and
 * always does so from a forced job.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.selrovio.barometer.receivers.BridgeJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    @Test
    public void failuresBlockFiveMinutesThenAnHourAndOfflineWebFailuresOnlyWhileOffline() {
        Status.Fail fail = new Status.Fail();
        fail.recordFailure();
        assertTrue(fail.isFailing());
        // The first failure blocks retries for up to five minutes, and some time may already have
        // passed by the check.
        assertTrue(fail.getBlockTime() > 4 * 60 * 1000L && fail.getBlockTime() <= 5 * 60 * 1000L);
        fail.recordFailure();
        fail.recordFailure();
        // By the third failure, the block grows to about an hour.
        assertTrue(fail.getBlockTime() > 59 * 60 * 1000L);
        fail.reset();
        assertFalse(fail.isFailing());

        Status.WebFail web = new Status.WebFail();
        // With a network connected, an offline failure does not block.
        web.recordOfflineFailure(true);
        assertFalse("connected again: retry at once", web.isFailing());
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Once there is no active network, the offline failure blocks for 24 hours.
        assertEquals(24 * 60 * 60 * 1000L, web.getBlockTime());
        // A failure in any single member is enough for hasAnyFailure to report true.
        Status.getInstance().mFails.mWebAirportFail.recordFailure();
        assertTrue(Status.getInstance().mFails.hasAnyFailure());
    }

    @Test
    public void aJobStartsTheServiceOnlyWhenForcedOrNotIdleAndFinishesAtOnceOtherwise() {
        AppHost.prepareDevice(true);
        PowerManager power = (PowerManager) AppHost.app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(AppHost.app().getPackageName(), true);
        // The service starts Idle, as no mode has been stored.
        assertEquals(BarometerService.Mode.Idle, BarometerService.getServiceStatus(AppHost.app()).mode);

        assertTrue(BridgeJobService.schedule("intent_timer"));
        // A plain timer job against an Idle service finishes at once, returning false and starting
        // no service.
        assertFalse(ReceiversTest.startJob("intent_timer"));
        assertNull(shadowOf(AppHost.app()).getNextStartedService());

        // A forced job starts the service whatever its mode.
        assertTrue(BridgeJobService.scheduleForced("intent_start"));
        assertEquals("intent_start", ReceiversTest.runJob("intent_start").getAction());
    }
}
