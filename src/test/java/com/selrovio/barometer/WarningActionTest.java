package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarningActionTest {
    @Test
    public void locationOffShowsTheWarningWhoseActionOpensLocationSettings() {
        MainActivity activity = AppHost.start().get();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        AppHost.service.withIntent(new Intent(activity, BarometerService.class).setAction("intent_locmodechanged")).startCommand(0, 3);
        AppHost.advance(1000);

        assertTrue(Status.getInstance().mWarnings.contains(Status.Warning.AIRPORT_LOCATIONDISABLED));
        View card = activity.findViewById(R.id.airinfocard);
        assertEquals(View.VISIBLE, card.getVisibility());
        TextView action = card.findViewById(R.id.action_text);
        assertEquals(activity.getString(R.string.ivar_info_changesetting), action.getText().toString());
        action.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started.getAction());
    }
}
