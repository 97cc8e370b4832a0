/*
 * Click listener that passes a tap on the place view to the old main screen's presenter.
 */
package com.selrovio.barometer;

import android.view.View;

/**
 * A tap on the old main screen's place asks for a new location, place name and altitude.
 */
class LocationClickListener implements View.OnClickListener {
    private final BarometerActivity activity;

    LocationClickListener(BarometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // renew is the presenter's refresh entry point. This listener adds nothing beyond
        // forwarding the tap.
        activity.presenter.renew();
    }
}
