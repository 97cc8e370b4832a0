/*
 * Delivers messages on the main thread to a Handler.Callback that is held only weakly, so pending
 * messages do not keep the callback alive. Once the callback has been garbage-collected, messages
 * are silently dropped.
 */
package app.prefs;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler extends Handler {
    private WeakReference<Callback> callbackRef;

    public WeakCallbackHandler(Callback callback) {
        super(Looper.getMainLooper());
        callbackRef = new WeakReference<Callback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Callback callback = callbackRef.get();
        if(callback != null) {
            callback.handleMessage(msg);
        }
    }
}
