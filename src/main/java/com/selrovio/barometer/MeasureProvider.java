/*
 * Keeps one MeasureData built from the Status singleton, rebuilds it on every service update and
 * passes it to the single listener. The connection callback registers this object with the service
 * and pushes a first update at once. The expected order is setListener, then resume when the
 * screen resumes and pause when it pauses. The constructor's saved Bundle and saveState carry
 * pressure and altitude across a recreation, so those values show until the service sends fresh
 * ones.
 */
package com.selrovio.barometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The old main screen's source of measurements: while resumed it binds BarometerService, as the
 * main screen does, and hands each update of Status to its listener.
 */
class MeasureProvider implements BarometerService.UpdateListener {
    private final BarometerActivity activity;
    private MeasureListener listener;
    private MeasureData data;
    private BarometerService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be the service's LocalBinder; a binder of any other type
            // would throw a ClassCastException here.
            service = ((BarometerService.LocalBinder) binder).getService();
            service.addListener(MeasureProvider.this);
            // Called right after connecting so the listener gets current data without waiting for
            // the service's next change.
            notifyUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped here; pause still unbinds, because bound stays true.
            service = null;
        }
    };

    MeasureProvider(BarometerActivity activity, Bundle savedState) {
        this.activity = activity;
        // Starting from Status fills every field; a saved pressure or altitude then overrides it,
        // and a missing key keeps the value read from Status.
        data = MeasureData.fromStatus(Status.getInstance());
        if (savedState != null) {
            data.pressure = savedState.getFloat("com.selrovio.barometer.measure_pressure", data.pressure);
            data.altitude = savedState.getFloat("com.selrovio.barometer.measure_altitude", data.altitude);
        }
    }

    void setListener(MeasureListener listener) {
        this.listener = listener;
    }

    MeasureData getData() {
        return data;
    }

    void resume() {
        // bindService returns whether the bind was accepted; pause unbinds only in that case,
        // since unbinding a connection that was never bound throws.
        bound = activity.bindService(new Intent(activity, BarometerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void pause() {
        // The listener is removed before unbinding so the service stops calling back into a paused
        // screen.
        if (service != null)
            service.removeListener(this);
        if (bound)
            activity.unbindService(connection);
        // Both are reset so a second pause in a row unbinds nothing and removes nothing.
        bound = false;
        service = null;
    }

    /**
     * Asks the service for a new location, place name, elevation and airport.
     */
    void renew() {
        // Does nothing before the connection arrives or after pause.
        if (service != null)
            service.forceUpdate();
    }

    void saveState(Bundle state) {
        state.putFloat("com.selrovio.barometer.measure_pressure", data.pressure);
        state.putFloat("com.selrovio.barometer.measure_altitude", data.altitude);
    }

    @Override
    public void notifyUpdate() {
        data = MeasureData.fromStatus(Status.getInstance());
        // With no listener set, the data is still rebuilt, so getData returns the latest values.
        if (listener != null)
            listener.onMeasureUpdate(data);
    }
}
