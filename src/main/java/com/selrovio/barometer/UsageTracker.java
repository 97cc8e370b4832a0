/*
 * Construction logs the opening under the activity's simple class name and notes the
 * elapsedRealtime start, a clock that keeps counting while the device sleeps. stop logs the whole
 * seconds since then under that name plus "_Stop".
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.os.SystemClock;

import com.selrovio.utils.ARLabsApp;

/**
 * Reports a screen's use to analytics: its opening, and at stop how many seconds it was used.
 */
class UsageTracker {
    private final String screen;
    private final long startTime;

    UsageTracker(Activity activity) {
        screen = activity.getClass().getSimpleName();
        startTime = SystemClock.elapsedRealtime();
        ARLabsApp.getInstance().logEvent("Usage", screen);
    }

    void stop() {
        // Integer division drops the fraction: 95500 ms gives 95.
        ARLabsApp.getInstance().logEventWithValue("Usage", screen + "_Stop", (SystemClock.elapsedRealtime() - startTime) / 1000);
    }
}
