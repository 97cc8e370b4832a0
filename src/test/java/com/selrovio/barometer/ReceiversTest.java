/*
 * Checks that each broadcast receiver schedules a job whose run starts BarometerService with the
 * matching action. The receivers don't start the service directly. The helpers find the pending
 * job by the action's hash code, run it through BridgeJobService, and read the service start it
 * produced from the shadow Application.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.android.gms.location.LocationResult;
import com.selrovio.barometer.receivers.BridgeJobService;
import com.selrovio.barometer.receivers.ConnectivityReceiver;
import com.selrovio.barometer.receivers.LocationModeReceiver;
import com.selrovio.barometer.receivers.LocationReceiver;
import com.selrovio.barometer.receivers.UpdatePressure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /** The system runs the pending job of the action, as JobScheduler does; true while it runs on. */
    static boolean startJob(String action) {
        // A job is looked up by action.hashCode(), so an action must be scheduled under that same
        // id to be found.
        JobScheduler scheduler = (JobScheduler) AppHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(action.hashCode());
        assertNotNull("no job for " + action, job);
        // The parameters carry the pending job's id and extras, so the service sees the same data
        // JobScheduler would give it.
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null);
        // onStartJob's return value tells whether the job keeps running after this call.
        return Robolectric.buildService(BridgeJobService.class).create().get().onStartJob(parameters);
    }

    /** Runs the job and gives the service start it made. */
    static Intent runJob(String action) {
        // The job must report that it runs on, or no service start is expected.
        assertTrue(startJob(action));
        return shadowOf(AppHost.app()).getNextStartedService();
    }

    @Test
    public void eachReceiverTurnsItsBroadcastIntoTheServiceActionItNames() {
        AppHost.prepareDevice(true);
        Application app = AppHost.app();
        // The user has let the app run in the background, and the service is between two timed
        // measurements.
        android.os.PowerManager power = (android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Storing mode "Sampling_Waiting" means the service is not Idle, so a timer job starts it
        // (an Idle service does not start, as ServiceRulesTest shows).
        app.getSharedPreferences("com.arlabs-mobile.barometer.service", 0).edit().putString("mode", "Sampling_Waiting").apply();

        app.sendBroadcast(new Intent("intent_timer").setClass(app, UpdatePressure.class));
        AppHost.idle();
        Intent start = runJob("intent_timer");
        assertEquals("intent_timer", start.getAction());
        assertEquals(BarometerService.class.getName(), start.getComponent().getClassName());

        // The fix travels as a LocationResult extra under the key Play Services uses.
        Intent fix = new Intent("intent_location").setClass(app, LocationReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(AppHost.location(45.46, 9.19, 20))));
        app.sendBroadcast(fix);
        AppHost.idle();
        start = runJob("intent_location");
        assertEquals("intent_location", start.getAction());
        // The location is carried on into the service intent and can be read back from it.
        assertEquals(45.46, LocationReceiver.extractLocation(start).getLatitude(), 1e-6);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setClass(app, ConnectivityReceiver.class));
        AppHost.idle();
        // The connectivity action is passed on unchanged as the service action.
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, runJob(ConnectivityManager.CONNECTIVITY_ACTION).getAction());

        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION).setClass(app, LocationModeReceiver.class));
        AppHost.idle();
        // A location-mode change is mapped to the app's own "intent_locmodechanged" action.
        assertEquals("intent_locmodechanged", runJob("intent_locmodechanged").getAction());
    }
}
