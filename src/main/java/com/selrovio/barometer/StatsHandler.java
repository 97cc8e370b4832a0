/*
 * Runs on the main looper. Message 0 records the time, updates the activity's trendTracker,
 * redraws the trend icons and queues itself again. One message 0 therefore starts a chain that
 * repeats every 600000 ms. Because each handled message queues exactly one more, sending a second
 * message 0 while one is waiting starts a second chain.
 */
package com.selrovio.barometer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Message 0 refreshes the old main screen's trend and its icons, then comes again 10 minutes later
 * (uptime clock).
 */
class StatsHandler extends Handler {
    private final BarometerActivity activity;

    StatsHandler(BarometerActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message number is ignored, and its chain stops.
        if (msg.what != 0)
            return;
        activity.lastStatsUpdate = SystemClock.uptimeMillis();
        activity.trendTracker.update();
        activity.updateTrendIcons();
        // The next run is timed from the start of this one: 600000 ms is 10 minutes, so a run at
        // uptime 1000 ms queues the next for 601000 ms.
        sendEmptyMessageAtTime(0, activity.lastStatsUpdate + 600000);
    }
}
