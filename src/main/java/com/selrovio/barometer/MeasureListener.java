/*
 * Callback through which MeasureProvider hands over each MeasureData it rebuilds.
 */
package com.selrovio.barometer;

/**
 * Receives each new measurement of the old main screen's MeasureProvider.
 */
interface MeasureListener {
    void onMeasureUpdate(MeasureData data);
}
