/*
 * Watches the gravity sensor on a background handler thread, sorts the device's tilt into one of
 * four rotation steps (0 to 3), and reports each change on the main thread. The step is reported
 * relative to the display rotation captured at the first start. start registers the listener and
 * stop unregisters it. Sensor events call setCurrentOrientation, which posts notifyRunnable to the
 * main looper. notifyRunnable then passes the adjusted value to a weakly held callback.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.selrovio.utils.ARLabsApp;

import java.lang.ref.WeakReference;

public class OrientationSensor
{
    /**
     * Receives the adjusted rotation step, 0 to 3, on the main thread.
     */
    public interface RotationCallback
    {
        void onOrientationChanged(int rotation);
    }

    private SensorManager sensorManager;
    private Sensor rotationSensor;

    private SyncHandlerThread thread;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly, so this sensor does not keep the callback's owner alive; once it is collected,
     * notifications are dropped.
     */
    private WeakReference<RotationCallback> callbackRef = null;

    private static int unsetRotation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Captured once per instance, on the first start, and never reset, so later starts reuse the
     * same reference rotation.
     */
    private int initialRotation = unsetRotation;
    private int currentOrientation = unsetRotation;

    public synchronized void start(Activity act, RotationCallback rotationCallback)
    {
        if (thread != null)
            return;

        // Before API 30 the rotation comes from the WindowManager's default display; from 30 on it
        // comes from the Activity's own display. On any failure it falls back to ROTATION_0.
        if (initialRotation == unsetRotation)
        {
            try{
                if(Build.VERSION.SDK_INT < 30) {
                    initialRotation = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                } else {
                    initialRotation = act.getDisplay().getRotation();
                }
            }catch(Exception ex)
            {
                ex.printStackTrace();
                initialRotation = Surface.ROTATION_0;
            }
        }

        // Cleared on each start, so the first sensor event after a start always produces a
        // notification.
        currentOrientation = unsetRotation;

        callbackRef = new WeakReference<>(rotationCallback);
        thread = new SyncHandlerThread("OrientationListenerThread");
        thread.startAndWait();

        // The sensor manager and gravity sensor are looked up once and reused across later starts.
        // If there is no gravity sensor, nothing is registered and the callback never fires.
        if (sensorManager == null)
        {
            sensorManager = (SensorManager) ARLabsApp.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null)
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            else
                rotationSensor = null;
        }
        if (rotationSensor != null)
        {
            // Events are delivered on the background thread's looper, not the main thread.
            sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_UI, thread.getHandler());
        }
    }

    public void stop()
    {
        if (sensorManager != null && rotationSensor != null)
            sensorManager.unregisterListener(sensorListener);

        if (thread != null)
            thread.quit();

        // Clearing the thread lets a later start run again, since start returns early while a
        // thread exists.
        thread = null;
    }

    synchronized void setCurrentOrientation(int rotation)
    {
        currentOrientation = rotation;
        // Each call posts a new runnable, and every run reads the latest stored value.
        handler.post(notifyRunnable);
    }

    Runnable notifyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            RotationCallback callback = callbackRef.get();
            if (callback != null) {
                int curOrientation;
                synchronized (this) {
                    // Reports the orientation relative to the initial display rotation. For
                    // example, current 2 with initial 1 gives 1, and current 0 with initial 1 gives 3.
                    curOrientation = currentOrientation - initialRotation;
                    if(curOrientation < 0)
                        curOrientation += 4;
                }
                callback.onOrientationChanged(curOrientation);
            }
        }
    };

    SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {

            // values[2] is the gravity along the screen normal. When it is large, the device is
            // lying nearly flat, so an existing orientation is kept and an unset one defaults to
            // 0.
            if (currentOrientation != unsetRotation && Math.abs(event.values[2]) > 8.f)
                return;
            else if (currentOrientation == unsetRotation && Math.abs(event.values[2]) > 8.5f)
            {
                setCurrentOrientation(0);
                return;
            }

            float x = event.values[0];
            float y = event.values[1];

            final float thr = 3.0f;
            float absx = Math.abs(x);
            float absy = Math.abs(y);

            // Adds hysteresis: the current step is only reconsidered once its own axis drops below
            // 3. For example, in step 0 with y=5 and x=6 the event is ignored, while with y=2 and
            // x=6 it becomes 1. An unset orientation matches no case and goes straight to
            // classification.
            switch (currentOrientation)
            {
                case 0:
                {
                    if (!(y < thr))
                        return;
                }break;
                case 1:
                {
                    if (!(x < thr))
                        return;
                }break;
                case 2:
                {
                    if (!(y > -thr))
                        return;
                }break;
                case 3:
                {
                    if (!(x > -thr))
                        return;
                }break;
            }

            int orientation = 0;
            // The dominant in-plane axis picks the step: positive x gives 1, negative x gives 3,
            // positive y gives 0 and negative y gives 2.
            if (absx > absy) {
                if (x > 0)
                    orientation = 1;
                else
                    orientation = 3;
            } else {
                if (y > 0)
                    orientation = 0;
                else
                    orientation = 2;
            }

            if (orientation != currentOrientation)
                setCurrentOrientation(orientation);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };
}
