/*
 * Schedules "intent_locmodechanged" through BridgeJobService when the location mode changes, but
 * only while the service runs in a non-idle mode. Sticky replays, null intents and actions, and
 * other actions are ignored.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.selrovio.barometer.BarometerService;

public class LocationModeReceiver extends BroadcastReceiver {
	public LocationModeReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast())
			return;

		if (intent != null && intent.getAction() != null && intent.getAction().compareTo(LocationManager.MODE_CHANGED_ACTION) == 0) {
			boolean isContinuousRunning = BarometerService.getServiceStatus(context).mode != BarometerService.Mode.Idle;
			if (isContinuousRunning) {
				BridgeJobService.schedule("intent_locmodechanged");
			}
		}
	}
}
