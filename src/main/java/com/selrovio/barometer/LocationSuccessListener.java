/*
 * Receives a successful location result and ignores it, since onSuccess is empty.
 */
package com.selrovio.barometer;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

class LocationSuccessListener implements OnSuccessListener<Location> {

    @Override
    public void onSuccess(Location location) {
    }
}
