package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovio.barometer.BarometerService;

public class UpdatePressure extends BroadcastReceiver {
	public UpdatePressure() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast())
			return;

		// Goes through the job scheduler. If scheduling is refused, the service is started with
		// the received action.
		if (!BridgeJobService.schedule(intent.getAction()))  {
			context.startService(new Intent(intent).setClass(context, BarometerService.class));
		}
	}
}
