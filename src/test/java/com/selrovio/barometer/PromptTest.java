/*
 * Checks the prompt queue of MainActivity: only one ScreenRoute dialog shows at a time, and a
 * route that arrives while one is showing waits. When a dialog closes, the highest-priority
 * waiting route shows next, even if it arrived later. Button clicks must reach the route's
 * ActionCallback.
 */
package com.selrovio.barometer;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    @Test
    public void promptsShowOneAtATimeByPriorityAndTheirButtonsReachTheCallback() {
        MainActivity activity = AppHost.start().get();
        final List<String> calls = new ArrayList<>();
        // Records which button callback ran, so the order of clicks can be checked at the end.
        MainActivity.ActionCallback callback = new MainActivity.ActionCallback() {
            @Override
            public boolean onPositive(int i) {
                calls.add("positive");
                return true;
            }

            @Override
            public boolean onNegative(int i) {
                calls.add("negative");
                return true;
            }
        };

        activity.navigate(new MainActivity.ScreenRoute("Low").withPositiveButton(R.string.action_buy).withCallback(callback));
        // This route has higher priority than the first, yet it waits because a dialog is already
        // showing.
        activity.navigate(new MainActivity.ScreenRoute("Ignored while one shows").withPriority(MainActivity.ScreenRoute.BASE_PRIORITY + 5));
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(List.of("positive"), calls);

        // Once the first dialog closes, the waiting route shows as a new dialog.
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        // A default-priority route named by a screen id string queues behind the current dialog.
        activity.navigate(new MainActivity.ScreenRoute(R.string.screen_id_weekly_chart).withMessage("later")
                .withNegativeButton(R.string.action_no_thanks).withCallback(callback));
        // This route arrives later but has priority BASE_PRIORITY + 2, so it should show before
        // the weekly chart route.
        activity.navigate(new MainActivity.ScreenRoute("urgent").withPriority(MainActivity.ScreenRoute.BASE_PRIORITY + 2)
                .withNegativeButton(R.string.action_no_thanks).withCallback(callback));
        // Dismissing without a button click adds nothing to the calls list.
        second.dismiss();
        AppHost.idle();
        AlertDialog urgent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("urgent", ((android.widget.TextView) urgent.findViewById(android.R.id.message)).getText().toString());
        urgent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // The urgent route's negative button reached the shared callback.
        assertEquals(List.of("positive", "negative"), calls);
    }
}
