package com.selrovio.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a start, as a device does it: the service that MainActivity binds is created
 * and its binder handed to the binding, then MainActivity runs through its lifecycle.
 */
public final class AppHost {
    public static ServiceController<BarometerService> service;

    public static ActivityController<MainActivity> start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager's own start-up provider initialises it on a device; a new one per app here.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        service = Robolectric.buildService(BarometerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BarometerService.class),
                service.get().onBind(new Intent(app, BarometerService.class)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
