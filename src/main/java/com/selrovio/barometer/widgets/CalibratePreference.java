/*
 * A preference row whose layout holds a calibrate button and a cancel-calibrate button. It keeps
 * the row view from the last bind and re-applies the buttons' enabled state, opacity and
 * visibility when the row is bound and when a dependency or parent changes the preference's
 * enabled state. The cancel button is INVISIBLE when Settings reports support and VISIBLE
 * otherwise.
 */
package com.selrovio.barometer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;

public class CalibratePreference extends Preference {
    public CalibratePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalibratePreference(Context context) {
        super(context);
    }

    /**
     * Last bound row view. It is null until the first onBindViewHolder, so before that both update
     * methods do nothing.
     */
    View rootView = null;

    public void updateButtonState(){
        if(rootView != null) {
            View button =  rootView.findViewById(R.id.btn_calibrate);
            if(button != null) {
                boolean enable = isEnabled();
                button.setEnabled(enable);
                // A disabled button stays on screen but is drawn at 30% opacity.
                button.setAlpha(enable ? 1.0f : 0.3f);
            }
        }
    }

    public void updateVisibility(){
        if(rootView != null) {
            View button =  rootView.findViewById(R.id.btn_cancel_calibrate);
            if(button != null) {
                boolean enable = isEnabled();
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the row
                // keeps its width whichever way support is reported.
                button.setVisibility(Settings.getInstance().isSupported() ? View.INVISIBLE : View.VISIBLE);
                button.setEnabled(enable);
                button.setAlpha(enable ? 1.0f : 0.3f);
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        rootView = holder.itemView;
        updateButtonState();
        updateVisibility();
    }

    @Override
    public void onDependencyChanged(Preference p, boolean disableDependent) {
        super.onDependencyChanged(p, disableDependent);
        updateButtonState();
        updateVisibility();
    }

    @Override
    public void onParentChanged(Preference preference, boolean disableChild) {
        super.onParentChanged(preference, disableChild);
        updateButtonState();
        updateVisibility();
    }
}
