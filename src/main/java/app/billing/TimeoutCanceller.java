/*
 * Runnable that guards a Future against running too long: when run, it cancels the future if it is
 * still pending, passes a fixed tag and message to zzb.zzk, then runs the optional timeout action.
 * If the future already finished or was cancelled, run() does nothing and the action is skipped.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zzb;

import java.util.concurrent.Future;

/**
 * Cancels the future if it is still running and then runs the timeout action, if any.
 */
public final class TimeoutCanceller implements Runnable {
    public final Future future;
    public final Runnable timeoutAction;

    public TimeoutCanceller(Future future, Runnable timeoutAction) {
        this.future = future;
        this.timeoutAction = timeoutAction;
    }

    @Override
    public final void run() {
        Future pending = this.future;
        if (!pending.isDone() && !pending.isCancelled()) {
            Runnable action = this.timeoutAction;
            // Passing true allows the thread running the task to be interrupted.
            pending.cancel(true);
            String tag = "BillingClient";
            String message = "Async task is taking too long, cancel it!";
            zzb.zzk(tag, message);
            if (action != null) {
                action.run();
            }

        }
    }
}
