/*
 * Checks that a detail card locked open survives Back and a restart. Opening the sensor card and
 * pressing its lock stores mSensorDetailLocked in the activity's preferences. Back is then not
 * consumed by the page, and a new activity opens with the detail group already showing.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailScenesTest {
    /** Back pressed on the barometer page: true when the page used it to close details. */
    private static boolean back(MainActivity activity) {
        // The key event goes straight to the page fragment's view, not through the activity, so
        // the return value shows whether the page itself consumed it.
        boolean handled = activity.getSupportFragmentManager().findFragmentByTag("page_barometer").getView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Lets the work posted by the key event run before the caller inspects the views.
        AppHost.frame(activity);
        return handled;
    }

    @Test
    public void aLockedCardStaysOpenOnBackAndAcrossARestart() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.fol_card).performClick();
        AppHost.frame(activity);
        assertNotNull(activity.findViewById(R.id.barom_detail_group));
        activity.findViewById(R.id.sens_lock_button).performClick();
        AppHost.frame(activity);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("mSensorDetailLocked", false));
        assertFalse("a locked card stays open", back(activity));

        controller.pause().stop().destroy();
        activity = AppHost.start().get();
        AppHost.frame(activity);
        assertNotNull(activity.findViewById(R.id.barom_detail_group));
    }
}
