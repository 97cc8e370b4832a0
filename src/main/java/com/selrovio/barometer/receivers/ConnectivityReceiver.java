/*
 * On a connectivity broadcast that is not the sticky replay, forwards the broadcast action to
 * BridgeJobService. This happens only while the service runs in a non-idle mode and a network is
 * connected.
 */
package com.selrovio.barometer.receivers;

import app.prefs.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovio.barometer.BarometerService;

public class ConnectivityReceiver extends BroadcastReceiver {
	public ConnectivityReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast())
			return;

		boolean isContinuousRunning = BarometerService.getServiceStatus(context).mode != BarometerService.Mode.Idle;

		if (isContinuousRunning && NetworkUtils.isNetworkConnected()) {
			BridgeJobService.schedule(intent.getAction());
		}
	}
}
