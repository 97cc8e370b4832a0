/*
 * Reloads unit settings when a locale broadcast arrives, skipping the sticky replay delivered when
 * the receiver is registered.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovio.barometer.UnitSettings;

public class LocaleChangeReceiver extends BroadcastReceiver {
	public LocaleChangeReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast())
			return;

		UnitSettings.reloadUnits();
	}
}
