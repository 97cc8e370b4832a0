package com.selrovio.barometer.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }

    @Override
    protected String getPersistedString(String defaultValue) {
        final String entry = t();
        // The given default is replaced only when this membership check passes. Otherwise it is
        // returned unchanged.
        if(D().contains(entry)){
            defaultValue = String.valueOf(y(0));
        }

        return defaultValue;
    }

    @Override
    protected boolean persistString(String value) {
        if(value == null)
            return false;

        // Non-numeric text makes Integer.valueOf throw NumberFormatException. Null is refused just
        // above.
        return i0(Integer.valueOf(value));
    }
}
