/*
 * Turns sensor events into increments of the activity's handSpeed. It keeps the last timestamp of
 * each sensor in the activity's fields, and it starts the frame loop by posting message 1 on
 * updateHandler when none is queued. Any event that is not from the gyroscope is handled as linear
 * acceleration.
 */
package com.selrovio.barometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

/**
 * Gyroscope and linear acceleration of the old main screen: a turn of the device or a push across
 * the hand kicks the hand's speed, and the hand animation settles it again.
 */
class SensorListener implements SensorEventListener {
    private final BarometerActivity activity;

    SensorListener(BarometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float push = 0f;
        long last;
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            last = activity.lastGyroTime;
            // The timestamp is stored before the noise check, so a reading that is skipped still
            // marks the start of the next interval.
            activity.lastGyroTime = event.timestamp;
            // Turning the device about its screen axis turns the dial under the hand.
            push = (float) Math.toDegrees(-event.values[2]);
        } else {
            last = activity.lastAccelTime;
            activity.lastAccelTime = event.timestamp;
            // Acceleration across the hand's direction, in the screen plane.
            double r = Math.toRadians(activity.handAngle);
            // This takes the x and y components along the hand's angle and scales them by 10. For
            // example, with handAngle 0 and x = 1, push is 10.
            push = (float) (event.values[0] * Math.cos(r) + event.values[1] * Math.sin(r)) * 10f;
        }
        // The first event after resuming only gives a time; small readings are noise.
        if (last == 0 || Math.abs(push) < 5f)
            return;
        // Event timestamps are in nanoseconds. A gap is capped at 0.1 s, so a 2 s pause counts as
        // 0.1 s and cannot make the hand jump.
        float dt = Math.min(0.1f, (event.timestamp - last) * 1e-9f);
        // Example: a z rate of -0.5 rad/s gives a push of about 28.6; with dt = 0.02 s, handSpeed
        // rises by 28.6 × 0.02 × 10 ≈ 5.7.
        activity.handSpeed += push * dt * 10f;
        // A frame is queued only when none is pending, so a burst of events doesn't stack frames;
        // lastFrameTime gives the first frame its starting time, 20 ms ahead.
        if (!activity.updateHandler.hasMessages(1)) {
            activity.lastFrameTime = SystemClock.uptimeMillis();
            activity.updateHandler.sendEmptyMessageAtTime(1, activity.lastFrameTime + 20);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
