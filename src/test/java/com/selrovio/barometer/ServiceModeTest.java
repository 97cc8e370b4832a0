/*
 * Checks the service modes after a bound client leaves: the service first runs Continuous, then
 * moves to Sampling_Waiting between timed measurements. Once recording is stopped and no widget
 * exists, it goes Idle and offline sensor recording is switched off.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceModeTest {
    @Test
    public void unboundServiceWaitsForItsTimerWhileRecordingAndGoesIdleWithout() {
        AppHost.prepareDevice(true);
        AppHost.createService();
        AppHost.sendLocation(45.46, 9.19, 20);
        AppHost.sendPressure(1000f);
        assertEquals(BarometerService.Mode.Continuous, BarometerService.getServiceStatus().mode);

        // The client leaves: after the 2 s grace the service measures on its own, then waits.
        AppHost.service.get().onUnbind(new Intent(AppHost.app(), BarometerService.class));
        // The wait lets the 2 s grace period pass and the service take its own measurement before
        // it waits.
        assertTrue(AppHost.waitRunning(() -> BarometerService.getServiceStatus().mode == BarometerService.Mode.Sampling_Waiting, 120));

        // Recording switched off and no widget: nothing can wake it, so it goes idle.
        AppHost.service.withIntent(new Intent(AppHost.app(), BarometerService.class).setAction("intent_stopSampling")).startCommand(0, 5);
        // Five seconds let the service settle into Idle.
        AppHost.advance(5000);
        assertEquals(BarometerService.Mode.Idle, BarometerService.getServiceStatus().mode);
        assertFalse(Settings.getInstance().isSensorOfflineEnabled());
    }
}
