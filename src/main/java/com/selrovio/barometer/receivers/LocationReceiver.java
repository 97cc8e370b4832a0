/*
 * Receives fused location updates. When Status decides the location warrants an update, it
 * schedules the broadcast action through BridgeJobService with the location packed as extras. If
 * scheduling is refused, it starts BarometerService directly with a copy of the received intent.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.Status;
import com.selrovio.utils.SerializableLocation;
import com.google.android.gms.location.LocationResult;

public class LocationReceiver extends BroadcastReceiver {
	/**
	 * Prefers a fused location result and otherwise unpacks a location from the extras, such as
	 * the bundle that onReceive hands to scheduleWithExtras.
	 */
	public static Location extractLocation(Intent intent) {
		if (LocationResult.hasResult(intent)) {
			LocationResult result = LocationResult.extractResult(intent);
			return result.getLastLocation();
		}
		return SerializableLocation.fromBundle(intent.getExtras());
	}

	public LocationReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast())
			return;

		// Intents without a fused location result are ignored.
		if (LocationResult.hasResult(intent)) {
			LocationResult result = LocationResult.extractResult(intent);
			Location location = result.getLastLocation();

			if (Status.getInstance().shouldUpdateLocation(location, BarometerService.isContinuousRunning())) {
				if (!BridgeJobService.scheduleWithExtras(intent.getAction(), SerializableLocation.toBundle(location))) {
					// If scheduling is refused, the service is started with the received intent.
					context.startService(new Intent(intent).setClass(context, BarometerService.class));
				}
			}
		}
	}
}
