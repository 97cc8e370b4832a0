/*
 * Forwards a click on the view it is attached to as a click on the pressure_spinner view, which is
 * looked up on each click, so the spinner opens its own choice.
 */
package com.selrovio.barometer;

import android.view.View;

/**
 * A tap on the old main screen's pressure (shown with a ▼) opens the unit choice.
 */
class PressureClickListener implements View.OnClickListener {
    private final BarometerActivity activity;

    PressureClickListener(BarometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.findViewById(com.selrovio.barometerfree.R.id.pressure_spinner).performClick();
    }
}
