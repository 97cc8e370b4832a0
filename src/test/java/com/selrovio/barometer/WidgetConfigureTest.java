/*
 * Opens the configure activity for a newly placed widget, checks that its settings fragment is
 * attached, and presses Done. After the looper idles, it expects the activity to be finishing with
 * RESULT_OK and the widget id echoed back; Android removes a new widget whose configure activity
 * does not return that. It also expects a pending job and an APPWIDGET_UPDATE broadcast asking for
 * a refresh.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
    @Test
    public void doneOnANewWidgetReturnsOkAndAsksForAWidgetRefresh() {
        AppHost.prepareDevice(true);
        AppWidgetManager manager = AppWidgetManager.getInstance(AppHost.app());
        int id = shadowOf(manager).createWidget(BarometerWidget.class, R.layout.barometer_appwidget);
        Intent intent = new Intent(AppHost.app(), BarometerWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<BarometerWidgetConfigureActivity> controller =
                Robolectric.buildActivity(BarometerWidgetConfigureActivity.class, intent).setup();
        BarometerWidgetConfigureActivity activity = controller.get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.widget_settings_fragment));

        activity.findViewById(R.id.buttonDone).performClick();
        // Runs pending main-looper work, so that anything Done posted has happened before the
        // result, the job and the broadcasts are read.
        AppHost.idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is the String hash of the intent_widgetrequest action, so the lookup finds
        // the job only if it is scheduled under that same id.
        JobInfo job = scheduler.getPendingJob("intent_widgetrequest".hashCode());
        assertNotNull(job);
        boolean broadcast = false;
        for (Intent sent : shadowOf(AppHost.app()).getBroadcastIntents())
            broadcast |= "com.selrovio.barometer.APPWIDGET_UPDATE".equals(sent.getAction());
        assertTrue(broadcast);
    }
}
