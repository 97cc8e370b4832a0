/*
 * Checks that the help page shows its description text and that the feedback page opens with its
 * text field.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Test
    public void helpAndFeedbackPagesShowTheirContent() {
        MainActivity activity = AppHost.start().get();

        activity.onHelpRequested();
        AppHost.idle();
        TextView help = activity.findViewById(R.id.descriptionTextView);
        assertTrue(help.getText().toString().contains("The barometer page shows the pressure"));

        // Going back leaves the help page before feedback is requested.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        activity.onFeedbackRequested();
        AppHost.idle();
        assertNotNull(activity.findViewById(R.id.feedback_text));
    }
}
