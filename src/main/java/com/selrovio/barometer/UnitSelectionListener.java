/*
 * On each spinner selection the position goes to applyUnit, then the pressure text is redrawn, so
 * the text uses the unit just chosen. When nothing is selected, the current unit stays as it is.
 */
package com.selrovio.barometer;

import android.view.View;
import android.widget.AdapterView;

/**
 * The unit spinner of the old main screen: the chosen unit is applied to the shown pressure.
 */
class UnitSelectionListener implements AdapterView.OnItemSelectedListener {
    private final BarometerActivity activity;

    UnitSelectionListener(BarometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.applyUnit(position);
        activity.updatePressureText();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
