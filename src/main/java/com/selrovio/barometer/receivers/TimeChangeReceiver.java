/*
 * Reloads unit settings when a time broadcast shows a real change in the time-zone offset,
 * skipping the sticky replay.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrovio.barometer.UnitSettings;

import java.util.TimeZone;

public class TimeChangeReceiver extends BroadcastReceiver {
	public TimeChangeReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast())
			return;

		String oldTimeZone = UnitSettings.getTimeZoneId();
		String newTimeZone = TimeZone.getDefault().getID();

		long currTime = System.currentTimeMillis();


		// if timezone changed
		if (oldTimeZone == null || TimeZone.getTimeZone(oldTimeZone).getOffset(currTime) != TimeZone.getTimeZone(newTimeZone).getOffset(currTime)) {
			Log.d("TimeChangeReceiver", "Time Zone changed");
			UnitSettings.reloadUnits();
		}
	}
}
