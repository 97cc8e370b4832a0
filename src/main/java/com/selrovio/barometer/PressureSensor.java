package com.selrovio.barometer;

import app.prefs.DecayMath;
import app.prefs.WeakCallbackHandler;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.utils.ARLabsApp;

import java.lang.ref.WeakReference;

/**
 * The pressure sensor connector
 * <p/>
 * This class is responsible for connecting to the system pressure sensor, take local copies of the measured
 * pressure and compute the calibrated sea level pressure whenever it is necessary
 */
public class PressureSensor implements SensorEventListener, Handler.Callback {
    private static String LOG_TAG = "PressureMeasure";
    private static String ANALYTICS_TAG = "PressureMeasure";

    /**
     * The callback interface for pressure updates
     */
    public interface PressureListener {
        void onPressureUpdated(boolean publish);

        void onPressureInvalidated();
    }

    /**
     * Notifies the listener when a new Pressure is available
     */
    private WeakReference<PressureListener> listenerRef;

    private SensorManager sensorManager;
    private float lastPressure;

    /**
     * Pressure publishing period.
     * <p/>
     * Controls the period to notify the latest pressure to the listeners (in milliseconds).
     */
    private long samplePeriod;

    /**
     * First order filter time constant for low pass filtering
     */
    private float filterTimeConstant;


    // the handler for delayed messages
    private WeakCallbackHandler handler;

    //Constant tags for the handler messages (must be unique)
    private static final int MEASUREMENT_PENDING_MSG = 4001;
    private static final int MEASUREMENT_UPDATED_MSG = 4002;
    private static final int MEASUREMENT_WATCHDOG_MSG = 4003;
    private static final int PERODIC_DEBUG_MSG = 4004;

    private Sensor pressureSensor;

    // Used to control the sampling
    private boolean sampling;
    private long lastSampleTime;
    private long lastPublishTime;

    /**
     * The blind pressure sensor constructor.
     * <p/>
     * Manages the initialization of the system pressure sensor. The constructor only gathers a static reference to the
     * system pressure sensor with {@link SensorManager#getDefaultSensor(int)}.
     * <p/>
     * The functions {@link PressureSensor#startSampling()} and {@link PressureSensor#stopSampling()}
     * actually start and stop the sampling of pressure
     */
    public PressureSensor() {

        // Starts with an empty reference so get() returns null and notifications are dropped until
        // setListener is called.
        listenerRef = new WeakReference<>(null);
        handler = new WeakCallbackHandler(this);

        Context myContext = ARLabsApp.getAppContext();
        Status status = Status.getInstance();

        sensorManager = (SensorManager) myContext.getSystemService(Context.SENSOR_SERVICE);
        lastPressure = 0f;
        //get the static reference to the Pressure Sensor
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        sampling = false;
        lastPublishTime = 0;
        lastSampleTime = 0;
        samplePeriod = 2000L;
        filterTimeConstant = 1f;

        // Without a barometer, offline mode is switched off in the settings.
        status.setBarometerPresent(pressureSensor != null);
        if (!status.hasBarometer()) {
            Settings.getInstance().setOfflineEnabled(false);
        }

        ARLabsApp.getInstance().setAnalyticsProperty("pressure_sensor", pressureSensor != null ? "YES" : "NO");
    }

    /**
     * Publishes the standard atmosphere (1013.25 hPa) as if it were a reading. It stamps both the
     * sample and publish times with now, so the next real publish waits a full samplePeriod.
     */
    public void publishStandardPressure() {
        long now = SystemClock.elapsedRealtime();

        lastPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE; //1013.25f
        lastSampleTime = now;
        scheduleMeasure(updatePressure());
        lastPublishTime = now;
    }

    public void setListener(PressureListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public boolean startSampling() {
        if (!sampling && Settings.getSavedLogLevel().isMediumOrAbove()) {
            Log.d(LOG_TAG, "Start Sensor sampling");
        }
        if (pressureSensor != null) {
            if (!sampling && !sampling) {
                // Backdating by half a period makes the first publish come about 1 s after
                // sampling starts (with 2000 ms), not 2 s.
                lastPublishTime = SystemClock.elapsedRealtime() - (samplePeriod / 2); // Schedule a new report
                // The last argument is the maximum report latency in microseconds: 5 000 000 us =
                // 5 s, so events may arrive batched.
                sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL, 5000000); // Max report latency of 5 s
                sampling = true;
                // Watchdog: if no publish re-arms it within 10 s, handleMessage invalidates the
                // pressure.
                handler.sendEmptyMessageDelayed(MEASUREMENT_WATCHDOG_MSG, 10000);
            }
        }
        return sampling;
    }


    public void stopSampling() {
        if (sampling && Settings.getSavedLogLevel().isMediumOrAbove()) {
            Log.d(LOG_TAG, "Stop Sensor sampling");
        }
        // Removed even when not sampling. handleMessage also ignores every message once sampling
        // is false.
        handler.removeMessages(MEASUREMENT_WATCHDOG_MSG);
        if (pressureSensor != null) {
            if (sampling) {
                sensorManager.unregisterListener(this);
                sampling = false;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float values[] = event.values;
        long timeStamp = event.timestamp;
        // Event timestamps are in nanoseconds, so 2 000 000 000 ns becomes 2.0 s.
        double deltaTime = (double) (timeStamp - lastSampleTime) * 1e-9d;

        float currentPressure = values[0];

        // Zero readings and events that arrive after stopSampling are ignored.
        if (currentPressure != 0 && sampling) {
            // The filter restarts from the raw reading when there is no valid previous value, time
            // went backwards, or the gap is longer than ten time constants (10 s at the default 1
            // s).
            if (lastPressure <= 0 || Float.isNaN(lastPressure) || deltaTime < 0 || deltaTime > 10d * filterTimeConstant) {
                lastPressure = currentPressure;
            } else {
                // First order low pass filter
                lastPressure = DecayMath.blend(lastPressure, currentPressure, filterTimeConstant, (float) deltaTime);
            }

            lastSampleTime = timeStamp;

            long systemTime = SystemClock.elapsedRealtime();
            // Publishes at most once per samplePeriod. This uses elapsedRealtime, not the sensor
            // clock.
            if (systemTime - lastPublishTime >= samplePeriod && lastPressure != 0) {
                boolean updated = updatePressure();

                scheduleMeasure(updated);
                lastPublishTime = systemTime;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Computes the sea-level pressure for a given absolute pressure and altitude
     *
     * @param sPressure absolute pressure in hPa ( = milliBars)
     * @param altitude  altitude in meters
     * @return the sea-level pressure in hPa
     */
    public static float seaLevelPressure(float sPressure, float altitude) {
        // 288.15 K (15 °C) is the standard-atmosphere sea-level temperature.
        return seaLevelPressureAt(sPressure, altitude, 288.15f);
    }


    /**
     * Computes the sea-level pressure for a given pressure, altitude and reference temperature
     *
     * @param sPressure   absolute pressure in hPa ( = milliBars)
     * @param altitude    altitude in meters
     * @param temperature reference temperature in Kelvin
     * @return the sea-level pressure in hPa
     */
    public static float seaLevelPressureAt(float sPressure, float altitude, float temperature) {
        double refTemperature = temperature;
        // Barometric formula P0 = P * (T / (T - 0.0065*h))^(g*M/(R*L)), with lapse rate 0.0065
        // K/m, molar mass of air 0.028964 kg/mol, and R*L = 8.31432*0.0065 = 0.05404308. The
        // exponent is about 5.256 at g = 9.80665. Example: P = 1000 hPa, h = 100 m, T = 288.15 K
        // gives about 1011.9 hPa.
        return sPressure * (float) Math.pow(refTemperature / (UnitSettings.Gravity.geopotentialHeight(altitude) * -0.0065d + refTemperature), -(UnitSettings.Gravity.currentGravity() * 0.028964d / -0.05404308d));
    }

    /**
     * Computes the aggregated pressure data.
     * <p/>
     * The aggregated data is composed by:  <br>
     * {@link Status#mRawMeasuredPressure}: The pressure read from the barometer, raw and uncalibrated  <br>
     * {@link Status#mCorrectedPressure}:  The calibrated pressure  <br>
     * {@link Status#mSeaLevelPressure}: The sea-level pressure computed using the current altitude  <br>
     * {@link Status#mPressureGoodness}: The accuracy goodness of the measurement  <br>
     * <p/>
     * Moreover if there is a calibration offset this is applied to the measure before the computation of the sea-level pressure
     *
     * @return true if no pressure is available, or if more than a minute has passed or the goodness has changed since the last update
     */
    private boolean updatePressure() {
        // No sample yet: Status is left untouched and true is returned, so the caller still
        // publishes.
        if (lastPressure == 0) {
            return true;
        }

        Status status = Status.getInstance();
        Status.Goodness oldGoodness = status.mPressureGoodness;
        // oldTime and oldGoodness are captured before being overwritten. The return value compares
        // them with the new values: more than 60 000 ms apart, or a different goodness.
        long oldTime = status.mPressureTime;

        status.mRawMeasuredPressure = lastPressure;
        // The calibration offset is applied before the sea-level computation, so both corrected
        // and sea-level values include it.
        status.mCorrectedPressure = status.mRawMeasuredPressure + Settings.getInstance().getCalibrationOffset();
        status.mPressureTime = System.currentTimeMillis();

        AirportCollection.AirportWeatherData data = status.getAirportWeatherData();

        status.mPressureTemperature = Float.NaN;
        if (data != null) {
            // 3 * 3600 * 1000 ms is a 3-hour window. Temperature stays NaN when there is no
            // airport data.
            status.mPressureTemperature = data.interpolateTemperature(status.mPressureTime, 3 * 3600 * 1000L).temperatureK;
        }

        if (Settings.getInstance().isSensorCorrected()) //Sea-level pressure computed from the current altitude
        {
            if (status.mAltitudeGoodness == Status.Goodness.Invalid)   //no valid altitude available
            {
                status.mSeaLevelPressure = Float.NaN;
                status.mPressureGoodness = Status.Goodness.Inaccurate; //Calibrated measure
            } else {
                float pressSeaLevel;
                // An airport temperature is used only when it is above 100 K. Otherwise the
                // standard 288.15 K is used.
                if (!Float.isNaN(status.mPressureTemperature) && status.mPressureTemperature > 100f /* Kelvin */) {
                    pressSeaLevel = seaLevelPressureAt(status.mCorrectedPressure, status.mCurrentAltitude, status.mPressureTemperature);
                } else {
                    pressSeaLevel = seaLevelPressure(status.mCorrectedPressure, status.mCurrentAltitude);
                }
                status.mSeaLevelPressure = pressSeaLevel;

                // Sea-level pressure can be no better than the altitude it was derived from.
                status.mPressureGoodness = status.mAltitudeGoodness;
            }
        } else // Raw values
        {
            status.mSeaLevelPressure = Float.NaN;
            status.mPressureGoodness = Status.Goodness.Accurate;
        }

        // Return true if there is a noticeable difference
        return (Math.abs(status.mPressureTime - oldTime) > 1 * 60 * 1000) || oldGoodness != status.mPressureGoodness;
    }

    /**
     * Notifies via the Handler a new measure and checks for a pending measure
     *
     * @param publish publishes immediately if new value arrived
     */
    private void scheduleMeasure(boolean publish) {
        // Every publish or pending notice pushes the watchdog 10 s further out. It fires only
        // after 10 s without one.
        handler.removeMessages(MEASUREMENT_WATCHDOG_MSG);
        handler.sendEmptyMessageDelayed(MEASUREMENT_WATCHDOG_MSG, 10000);

        if (publish) {
            handler.sendEmptyMessage(MEASUREMENT_UPDATED_MSG);
        } else {
            handler.sendEmptyMessage(MEASUREMENT_PENDING_MSG);
        }
    }


    private void invalidatePressure() {
        // Goodness is set to Invalid before the listener runs, so the listener reads the invalid
        // state.
        Status.getInstance().mPressureGoodness = Status.Goodness.Invalid;

        PressureListener listener = listenerRef.get();
        if (listener != null) {
            listener.onPressureInvalidated();
        }
    }

    private void notifyListener(boolean publish) {
        PressureListener listener = listenerRef.get();
        if (listener != null) {
            listener.onPressureUpdated(publish);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // After stopSampling, queued and delayed messages are consumed without action. This also
        // ends the debug loop, since it is no longer rescheduled.
        if (!sampling) {
            return true;
        }

        switch (msg.what) {
            case PERODIC_DEBUG_MSG:
                // Rescheduled before publishing, so the loop repeats every samplePeriod while
                // sampling.
                handler.sendEmptyMessageDelayed(PERODIC_DEBUG_MSG, samplePeriod);     //reschedule
                publishStandardPressure();
                return true;

            case MEASUREMENT_UPDATED_MSG:
                // An update supersedes any queued pending notice, so the listener gets a single
                // publish=true call.
                handler.removeMessages(MEASUREMENT_UPDATED_MSG);
                handler.removeMessages(MEASUREMENT_PENDING_MSG);
                notifyListener(true);
                return true;

            case MEASUREMENT_PENDING_MSG:
                // Duplicate pending notices collapse into one listener call.
                handler.removeMessages(MEASUREMENT_PENDING_MSG);
                notifyListener(false);
                return true;

            case MEASUREMENT_WATCHDOG_MSG:
                // The toast appears only while an activity is shown. Invalidation happens
                // regardless. The watchdog is not re-armed here; the next scheduleMeasure does
                // that.
                if (BarometerApp.getInstance2().getCurrentActivity() != null) {
                    ARLabsApp.showToastText("Receiving no measure from Pressure Sensor", Toast.LENGTH_LONG);
                }

                ARLabsApp.getInstance().logEvent(ANALYTICS_TAG, "Watchdog_NoMeasure");
                Log.w(LOG_TAG, "Watchdog_NoMeasure");
                invalidatePressure();
                return true;

            default:
                return false;
        }
    }
}
