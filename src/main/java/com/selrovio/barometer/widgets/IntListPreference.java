/*
 * A list preference whose selected value is stored in SharedPreferences as an int, while the list
 * itself works with strings; the value is converted from int on read and to int on write.
 */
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
        final String entry = getKey();
        // The key is checked first, so the string default is kept when nothing is stored yet.
        if(getSharedPreferences().contains(entry)){
            defaultValue = String.valueOf(getPersistedInt(0));
        }

        return defaultValue;
    }

    @Override
    protected boolean persistString(String value) {
        if(value == null)
            return false;

        // A value that is not a whole number makes Integer.valueOf throw NumberFormatException.
        return persistInt(Integer.valueOf(value));
    }
}
