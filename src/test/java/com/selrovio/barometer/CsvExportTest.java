/*
 * Checks CSV export from the chart menu. Choosing export starts a create-document picker for
 * text/csv. Answering it with a file URI makes the app write the samples there and post a
 * notification on its export channel. The content resolver is given an in-memory stream for that
 * URI, so the written bytes can be compared directly.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CsvExportTest {
    @Test
    public void exportWritesTheSamplesToThePickedDocumentAndNotifies() {
        // Unit 0 keeps values in hPa, so the file holds 1012.5 and 1013.5 unchanged.
        AppHost.app().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit().putInt("pressure_unit", 0).apply();
        Settings.getInstance().reloadPreferences();
        MainActivity activity = AppHost.start().get();
        long now = System.currentTimeMillis();
        AppHost.addSample(now - 7200000L, 1000f, 1012.5f);
        AppHost.addSample(now - 3600000L, 1001f, 1013.5f);
        ChartTest.showChart(activity);

        MenuItem export = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_chart_export);
        // Called directly with the options-panel feature, the same way the framework would deliver
        // a menu tap.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, export);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/csv", picker.intent.getType());

        Uri uri = Uri.parse("file:///sdcard/Download/history.csv");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The stream must be registered before the result is delivered, because the app opens the
        // URI while handling it.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.idle();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Each expected row is the sample time, its sea-level value and an empty local column,
        // ending in CRLF. startsWith lets anything after these rows pass.
        String expected = "Internal sensor\r\nTime,MSL Pressure,Local Pressure\r\n"
                + format.format(new Date(now - 7200000L)) + ",1012.5,\r\n"
                + format.format(new Date(now - 3600000L)) + ",1013.5,\r\n";
        assertTrue(file.toString(), file.toString().startsWith(expected));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Only notifications on the export channel count; if several match, the last one is kept.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if ("Channel_ExportedCSV".equals(n.getChannelId()))
                notification = n;
        assertNotNull(notification);
        assertEquals("Exported history.csv", shadowOf(notification).getContentText().toString());
    }
}
