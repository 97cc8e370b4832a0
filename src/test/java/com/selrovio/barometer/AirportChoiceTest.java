package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chart.AirportChoiceDialogFragment;

/**
 * Runs under Robolectric, with AppHost providing the service, the sensors and the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AirportChoiceTest {
    @Test
    public void theChartsAirportChoiceListsTheAirportsAndSelectsOne() {
        // start prepares the device, creates the service and brings MainActivity through its
        // lifecycle.
        MainActivity activity = AppHost.start().get();
        AppHost.sendLocation(45.46, 9.19, 20);
        // Waits up to 15 s, polling every 50 ms of real time, until the collection holds exactly
        // three named airports; the list size checked below depends on this count.
        assertTrue(AppHost.waitFor(() -> Status.getInstance().getAirportCollection() != null
                && Status.getInstance().getAirportCollection().getNamedAirports().size() == 3, 15000));
        ChartTest.showChart(activity);

        activity.findViewById(R.id.chart_iconspicker).performClick();
        AppHost.idle();
        // The dialog fragment is found by its tag after the main looper has run the click.
        AirportChoiceDialogFragment choice = (AirportChoiceDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("airport_selection_dialog");
        ListView list = ((AlertDialog) choice.getDialog()).getListView();
        assertEquals(3, list.getCount());
        // The loop keeps the last entry whose text contains the name.
        int bergamo = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().contains("Bergamo"))
                bergamo = i;
        list.performItemClick(list.getChildAt(bergamo), bergamo, bergamo);
        AppHost.idle();

        // After the selection, Status holds that airport's weather and its QNH, and getDialog
        // returning null shows that the dialog was dismissed.
        assertEquals("LIME", Status.getInstance().getAirportWeatherData().mAirport.mICAO);
        assertEquals(1017f, Status.getInstance().getWeatherData().mPressureQNH, 1e-3);
        assertNull(choice.getDialog());
    }
}
