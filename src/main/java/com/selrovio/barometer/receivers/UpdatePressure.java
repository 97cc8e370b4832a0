package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdatePressure extends BroadcastReceiver {
	public UpdatePressure() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast())
			return;

		// Goes through the job scheduler. If scheduling is refused, the received intent is started
		// as is.
		if (!BridgeJobService.schedule2(intent.getAction()))  {
			context.startService(intent);
		}
	}
}
