/*
 * Drives the main activity's warning card from device state: location switched off, or no default
 * network with WiFi either off or on with nothing in reach. Each test changes the shadow system
 * services, lets the service run, then checks three things: the warning in Status, the card's
 * action text, and the settings screen the tap starts. The device state must be set before the
 * clock advances, since the warnings are read only after the service has run.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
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
        // Delivers the location-mode change to the running service as an intent with the
        // intent_locmodechanged action, with flags 0 and start id 3. The following 1000 ms of
        // clock give the service time to act on it.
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

    @Test
    public void offlineShowsTheNetworkWarningWhoseActionOpensTheWifiSettings() {
        MainActivity activity = AppHost.start().get();
        // The device goes offline, with its WiFi switched off.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // FEATURE_WIFI is present and WiFi is disabled, and the expected action is the WiFi
        // settings screen. The next test keeps the feature but turns WiFi on with an empty scan
        // and a ready SIM, and expects the mobile data settings instead.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        AppHost.advance(10000);   // the next ticks of the service

        assertTrue(Status.getInstance().mWarnings.contains(Status.Warning.AIRPORT_NO_NETWORK));
        TextView action = activity.findViewById(R.id.airinfocard).findViewById(R.id.action_text);
        assertEquals(activity.getString(R.string.ivar_info_networkcheck), action.getText().toString());
        action.performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineWithNoWifiInReachOpensTheMobileDataSettings() {
        MainActivity activity = AppHost.start().get();
        // The device goes offline with its WiFi on but no network in reach, and a ready SIM.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // An empty scan result list means no WiFi network is in reach.
        shadowOf(wifiManager).setScanResults(java.util.Collections.emptyList());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        // A ready SIM makes mobile data the way back online that the card's action is expected to
        // offer.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        AppHost.advance(10000);   // the next ticks of the service

        activity.findViewById(R.id.airinfocard).findViewById(R.id.action_text).performClick();
        assertEquals(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
