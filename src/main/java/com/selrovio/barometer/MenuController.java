/*
 * Shows or hides the activity's action bar. It serves as a view's click listener, and toggle and
 * hide are also called directly; if the activity has no action bar, both do nothing.
 */
package com.selrovio.barometer;

import android.app.ActionBar;
import android.view.View;

/**
 * The old main screen keeps its action bar, which holds the menu, hidden; a tap on the screen or
 * the Menu key shows or hides it.
 */
class MenuController implements View.OnClickListener {
    private final BarometerActivity activity;

    MenuController(BarometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        toggle();
    }

    void toggle() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null)
            return;
        // Whether the bar is showing is read at each call, so the toggle also stays correct after
        // something else has shown or hidden the bar.
        if (actionBar.isShowing())
            actionBar.hide();
        else
            actionBar.show();
    }

    void hide() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
            actionBar.hide();
    }
}
