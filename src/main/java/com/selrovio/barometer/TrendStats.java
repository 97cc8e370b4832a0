/*
 * update sets available and trend, and the Bundle constructor and saveState carry both across
 * recreation. When the slope is NaN, available turns false and trend keeps its last value, so
 * callers must check available before using trend.
 */
package com.selrovio.barometer;

import android.os.Bundle;

/**
 * The pressure trend of the old main screen: the 3 h regression slope of PressureStats (hPa/h),
 * divided by the trend normalization of Settings and kept within -1..+1, as the widget's needle does.
 */
class TrendStats {
    boolean available;
    float trend;

    TrendStats() {
    }

    TrendStats(Bundle state) {
        // Missing keys give an unavailable trend of 0.
        available = state.getBoolean("com.selrovio.barometer.trend_available", false);
        trend = state.getFloat("com.selrovio.barometer.trend", 0f);
    }

    void update() {
        float slope = PressureStats.getInstance().getTrend3h();
        available = !Float.isNaN(slope);
        if (available) {
            // The sign of the normalization is dropped, so only the slope's sign decides the
            // direction.
            float normalization = Math.abs(Settings.getInstance().getTrendNormalization());
            // Example: a slope of 1.5 hPa/h with normalization 3 gives 0.5; a slope of -6 gives
            // -2, which is clamped to -1.
            trend = Math.max(-1f, Math.min(1f, slope / normalization));
        }
    }

    void saveState(Bundle state) {
        state.putBoolean("com.selrovio.barometer.trend_available", available);
        state.putFloat("com.selrovio.barometer.trend", trend);
    }
}
