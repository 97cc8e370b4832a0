package com.selrovio.barometer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsOnTheBarometerPage() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.air_card));
    }
}
