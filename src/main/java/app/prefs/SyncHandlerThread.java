/*
 * Adds three things to a HandlerThread: start that blocks until the thread is alive, a lazily
 * created Handler bound to its looper, and a quit that drops that Handler, so a later getHandler
 * builds a new one.
 */
package app.prefs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public class SyncHandlerThread extends HandlerThread
{

    private static String logTag = "SynchHandlerThread"; 

    private Handler handler;

    public SyncHandlerThread(String name)
    {
        super(name);
    }

    public Handler getHandler()
    {
        if (handler == null)
        {
            // getLooper returns null when the thread is not alive; in that case the Handler falls
            // back to the main looper.
            Looper looper = getLooper();
            if (looper == null)
            {
                Log.e(logTag, "Looper is null even if thread is alive!!! Use caller thread.");
            }

            if (looper != null)
                handler = new Handler(looper);
            else
                handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    // tries to safely start the thread and wait until it is started
    public synchronized void startAndWait()
    {
        start();
        // Polls isAlive, sleeping 100 nanoseconds between checks, and logs any interruption
        // instead of stopping.
        while(!isAlive())
        {
            try
            {
                sleep(0, 100);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized boolean quit()
    {
        // Dropping the cached Handler stops it from pointing at a looper that has quit.
        handler = null;
        return super.quit();
    }
}
