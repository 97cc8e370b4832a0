/*
 * An AppCompat MenuBuilder provides add, size and getItem for FabSpeedDial.setup; the lint
 * suppression covers the use of that library-restricted class.
 */
package com.selrovio.utils.widget;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * The entries of a FabSpeedDial, in the order they are added.
 */
@SuppressLint("RestrictedApi")
public class SpeedDialMenu extends MenuBuilder {
    public SpeedDialMenu(Context context) {
        super(context);
    }
}
