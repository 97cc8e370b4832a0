/*
 * Tests call start for a full launch, or prepareDevice and createService alone to drive the
 * service without any screen. The service controller and the server are held in static fields:
 * createService must run before sendLocation, and the server starts at most once while the field
 * holds it. Two clocks are in play: the main looper's clock, moved by advance, and real time,
 * which waitFor uses while background threads work.
 */
package com.selrovio.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.selrovio.utils.SerializableLocation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import stubserver.LocalServer;

/**
 * The host's part of a start, as a device does it: the user's permissions and the device's pressure
 * sensor, WorkManager started by its own start-up provider, the local stand-in server for the web
 * services, the service that MainActivity binds created and its binder handed to the binding, then
 * MainActivity run through its lifecycle. Also the device's inputs: pressure readings and location
 * fixes.
 */
public final class AppHost {
    /**
     * Set by createService; sendLocation uses it, so sendLocation fails with a null pointer if no
     * service was created first.
     */
    public static ServiceController<BarometerService> service;
    private static LocalServer server;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, a pressure sensor present, WorkManager and the local server started. */
    public static void prepareDevice(boolean withPressureSensor) {
        prepareDevice(withPressureSensor, true);
    }

    public static void prepareDevice(boolean withPressureSensor, boolean serverReachable) {
        Application app = app();
        // Runtime and install-time permissions are granted together, so no permission check in the
        // app fails.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                // install-time permissions of the manifest
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        if (withPressureSensor) {
            SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            // A sensor is added only when none exists, so repeated calls don't register a second
            // pressure sensor.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) == null)
                shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        }
        // The device is online on Wi-Fi: WorkManager's network constraint reads these capabilities.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Applies to whatever network is currently active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Clears any WorkManager instance left by an earlier call so that initialize can run again
        // in the same process.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        // When the server is unreachable the device stays online, but web requests get no answer
        // from it.
        if (serverReachable)
            startServer();
    }

    public static synchronized void startServer() {
        if (server != null)
            return;
        server = new LocalServer(new File("stubs/data"));
        try {
            // An IOException, for example when the port is taken, becomes an unchecked exception,
            // so the test fails at once.
            server.start(LocalServer.DEFAULT_PORT);
        } catch (IOException e) {
            throw new IllegalStateException("local stand-in server", e);
        }
    }

    public static ServiceController<BarometerService> createService() {
        Application app = app();
        // create runs the service's onCreate.
        service = Robolectric.buildService(BarometerService.class).create();
        // Any bindService for this component now receives this service's binder, so MainActivity
        // binds to the same instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BarometerService.class),
                service.get().onBind(new Intent(app, BarometerService.class)));
        return service;
    }

    public static ActivityController<MainActivity> start() {
        return start(new Intent(app(), MainActivity.class));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        prepareDevice(true);
        createService();
        // setup runs create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work queued during start-up, such as the service connection callback.
        idle();
        return controller;
    }

    public static void idle() {
        // Runs everything already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drawn frame of the activity's window: its pre-draw listeners run, as before each draw. */
    public static void frame(android.app.Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        // After the pre-draw listeners, 500 ms of looper time passes, so anything they posted
        // within that time runs.
        advance(500);
    }

    /** Lets the main looper's clock run on, with what falls due in that time. */
    public static void advance(long millis) {
        // Moves the looper's clock forward and runs the tasks that fall due up to the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The pressure sensor reports hPa twice, 2.5 s apart, so the sensor publishes a reading. */
    public static void sendPressure(float hPa) {
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        for (int i = 0; i < 2; i++) {
            // Each reading waits 2.5 s of looper time first, so the two events are 2.5 s apart,
            // and the call takes 5 s in total.
            advance(2500);
            // The event timestamp comes from the same clock that advance moves.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{hPa}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        idle();
    }

    /** Runs the main looper while background work (web requests, downloads) goes on, until done. */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long timeoutMillis) {
        // The timeout is in real time, so background threads doing network work keep running while
        // this waits.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
            // The main looper runs between checks without its clock moving, so tasks delayed on
            // that clock stay queued.
            idle();
        }
        return true;
    }

    /** A sample recorded earlier, as the service records one: local and sea-level pressure in hPa. */
    public static void addSample(long time, float pressure, float seaLevelPressure) {
        PressureStats.Sample sample = new PressureStats.Sample();
        sample.setTime(time);
        sample.setGoodness(Status.Goodness.Accurate);
        sample.setLatitude(45.46f);
        sample.setLongitude(9.19f);
        sample.setAltitude(152f);
        // NaN marks the sample as having no temperature.
        sample.setTemperature(Float.NaN);
        sample.setPressure_hPa(pressure);
        sample.setSlmPressure_hPa(seaLevelPressure);
        // The sample is appended to the end of the list without any sorting.
        PressureStats.getInstance().getSamples().add(sample);
    }

    /** As waitFor, with the main looper's clock running on a second for each step. */
    public static boolean waitRunning(java.util.function.BooleanSupplier done, int maxSeconds) {
        // Each step adds 1 s of looper time and 20 ms of real time; with maxSeconds set to 0 it
        // checks only once.
        for (int i = 0; i < maxSeconds && !done.getAsBoolean(); i++) {
            advance(1000);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    public static Location location(double lat, double lon, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // The fix time is wall clock, while elapsedRealtimeNanos follows the looper clock, so age
        // checks against that clock see the fix as fresh.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A location fix reaches the service as the location job delivers it. */
    public static void sendLocation(double lat, double lon, float accuracy) {
        Intent intent = new Intent(app(), BarometerService.class).setAction("intent_location")
                .putExtras(SerializableLocation.toBundle(location(lat, lon, accuracy)));
        // startCommand is called with flags 0 and start id 2; idle then runs whatever work the
        // command queued on the main looper.
        service.withIntent(intent).startCommand(0, 2);
        idle();
    }
}
