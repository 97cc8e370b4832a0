/*
 * Main-looper handler that owns the dial hand's motion. The state it advances is kept in fields of
 * BarometerActivity, and rotateHand applies the result.
 */
package com.selrovio.barometer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Message 1 draws one frame of the old main screen's dial hand and asks for the next 20 ms later
 * while the hand still moves. The target is the dial angle of the shown pressure, (p - 1010) x 2.941
 * degrees, with the hand parked at -180 outside 940..1060; the hand follows it as a damped spring,
 * so sensor kicks to its speed make it wobble.
 */
class HandAnimationHandler extends Handler {
    private final BarometerActivity activity;

    HandAnimationHandler(BarometerActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    static float targetAngle(float pressure) {
        if (Float.isNaN(pressure) || pressure < 940.0f || pressure > 1060.0f)
            return -180;
        return (pressure - 1010.0f) * 2.941f;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1)
            return;
        long now = SystemClock.uptimeMillis();
        // dt is the real time since the last frame in seconds, capped at 0.1 s, so a long pause
        // cannot fling the hand in one step.
        float dt = Math.min(0.1f, (now - activity.lastFrameTime) * 0.001f);
        activity.lastFrameTime = now;

        // When the pressure is not valid, NaN is passed on, which targets the parked angle of
        // -180.
        float diff = targetAngle(activity.hasValidPressure ? activity.pressure : Float.NaN) - activity.handAngle;
        // Spring towards the target with damping; speed is capped at 360 deg/s.
        activity.handAcceleration = diff * 40.0f - activity.handSpeed * 10.0f;
        activity.handSpeed += activity.handAcceleration * dt;
        activity.handSpeed = Math.max(-360f, Math.min(360f, activity.handSpeed));
        activity.handAngle += activity.handSpeed * dt;

        // Near rest, with both the difference and the speed under 0.5, the hand is moved by the
        // remaining difference and stopped. No further frame is then queued, so a new message 1 is
        // needed to start it again.
        boolean resting = Math.abs(diff) < 0.5f && Math.abs(activity.handSpeed) < 0.5f;
        if (resting) {
            activity.handAngle += diff;
            activity.handSpeed = 0;
            activity.handAcceleration = 0;
        }
        activity.rotateHand(activity.handAngle);
        if (!resting)
            sendEmptyMessageAtTime(1, now + 20);
    }
}
