/*
 * Turns location fixes into a city name on a background task and passes the result to a weakly
 * held listener. updateLocation checks that a Geocoder exists, then either calls handleLocation
 * or, while a task is running, keeps the newest fix as pending. handleLocation geocodes a fix
 * within 500 m accuracy at once and parks a less accurate one, posting a 10 s main-thread message
 * that later geocodes it through processDeferredLocation. When a task finishes, it stores the
 * result, starts the pending fix if that fix lies at least minDistance from the one just geocoded,
 * and then notifies the listener.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.AsyncTask;


import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeHelper {
    /**
     * Runs on the main looper and holds the helper only weakly, so a queued delayed message does
     * not keep a discarded helper alive. If the helper is gone, message 7001 does nothing.
     */
    private static class PendingFixHandler extends Handler {
        WeakReference<ReverseGeocodeHelper> ownerRef;

        PendingFixHandler(ReverseGeocodeHelper owner) {
            super(Looper.getMainLooper());
            ownerRef = new WeakReference<>(owner);
        }

        @Override public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 7001:
                    ReverseGeocodeHelper owner = ownerRef.get();
                    if (owner != null)
                        owner.processDeferredLocation();
                    break;
            }
        }
    }

    public static class GeocodeResult {
        public Location location;
        public String city;
        public Status.Goodness goodness;

        GeocodeResult(Location l, String c, Status.Goodness gn) {
            location = l;
            city = c;
            goodness = gn;
        }
    }

    private GeocodeTask geocodeTask = null;
    /**
     * A fix that arrives mid-task replaces any earlier pending one, so only the last is considered
     * when the task ends.
     */
    private boolean hasPendingRequest = false;
    private Location pendingLocation = null;
    /**
     * Measured in meters, the unit of distanceTo. At 0 every pending fix is geocoded.
     */
    private float minDistance = 0.f;
    private GeocodeResult lastResult = null;

    private boolean inProgress = false;

    private Location deferredLocation = null;

    /**
     * Starts out empty, so results produced before setListener are dropped.
     */
    private WeakReference<GeocodeListener> listener = new WeakReference<>(null);
    private Handler handler = null;

    //=====================================Public methods==============================================//

    public ReverseGeocodeHelper() {
        handler = new PendingFixHandler(this);
    }

    public boolean isBusy() {
        return inProgress;
    }

    public void setListener(GeocodeListener li) {
        listener = new WeakReference<>(li);
    }

    public void setMinDistance(float d) {
        minDistance = d;
    }

    public boolean updateLocation(Location location) {
        // Without a Geocoder the listener gets null at once and the fix is not queued.
        if (!Geocoder.isPresent()) {
            ARLabsApp.getInstance().logEvent("Log_Geocoder", "NotPresent");
            notifyResult(null);
            return false;
        }

        if (geocodeTask != null) {
            hasPendingRequest = true;
            pendingLocation = location;
        } else {
            handleLocation(location);
        }
        return true;
    }

    //=====================================Private methods==============================================//

    // Geocodes fixes accurate to 500 m at once; a less accurate fix waits up to 10 s for a better one
    private void handleLocation(Location location) {
        // A fix with no accuracy counts as accurate. A fix at 500.0 m is geocoded at once, while
        // one at 800 m is deferred.
        boolean accurate = !location.hasAccuracy() || location.getAccuracy() <= 500.0F;
        inProgress = true;
        if (accurate) {
            geocodeTask = new GeocodeTask();
            geocodeTask.executeTask(location);
            // A newer accurate fix replaces any waiting deferred fix and cancels its timer.
            if (deferredLocation != null) {
                deferredLocation = null;
                handler.removeMessages(7001);
            }
        } else {
            deferredLocation = location;
            // Later inaccurate fixes do not restart the timer. The first one sets the 10 s
            // deadline, and the newest deferred fix is the one geocoded when it fires.
            if (!handler.hasMessages(7001))
                handler.sendEmptyMessageDelayed(7001, 10000L);
        }
    }

    private void notifyResult(GeocodeResult r) {
        GeocodeListener li = listener.get();
        if (li != null)
            li.onCityResult(r);
    }

    private class GeocodeTask extends AsyncTask<Location, Void, String> {
        Context context;
        Location location;
        boolean geocoderAvailable;

        @Override
        protected void callOnPreExecute() {
            super.callOnPreExecute();

            inProgress = true;
            context = ARLabsApp.getAppContext();
            geocoderAvailable = Geocoder.isPresent();
        }

        @Override
        protected String runInBackground(Location... params) {
            location = params[0];
            String result = null;
            if (geocoderAvailable) {
                final int maxAttempts = 3;
                int attempts = 0;
                do {
                    try {
                        Geocoder g = new Geocoder(context, Locale.getDefault());
                        List<Address> addresses = g.getFromLocation(
                                location.getLatitude(),
                                location.getLongitude(),
                                1);

                        if (addresses != null && addresses.size() > 0)
                            result = addresses.get(0).getLocality();

                    } catch (IOException e) {
                        e.printStackTrace();// Catch network or other IO problems
                    }
                } while (!isTaskCancelled() && (result == null || result.isEmpty()) && ++attempts < maxAttempts);
            } else return null;

            return result;
        }

        @Override
        protected void callOnPostExecute(String s) {
            super.callOnPostExecute(s);

            // An empty or null locality clears lastResult, so the listener gets null rather than
            // the previous city.
            if (s == null || s.isEmpty())
                lastResult = null;
            else
                lastResult = new GeocodeResult(location, s, com.selrovio.barometer.Status.Goodness.Accurate);

            inProgress = false;
            geocodeTask = null;
            if (lastResult == null && geocoderAvailable)
                ARLabsApp.getInstance().logFailure("Log_Geocoder", "fail");

            if (hasPendingRequest) {
                // handleLocation runs before notifyResult, so isBusy may already be true again
                // when onCityResult is called.
                if (location.distanceTo(pendingLocation) >= minDistance)
                    handleLocation(pendingLocation);
                hasPendingRequest = false;
                pendingLocation = null;
            }
            notifyResult(lastResult);
        }
    }

    //Starts a new request with the deferred location
    private void processDeferredLocation() {
        // The deferred fix is cleared before the task starts, so a message that fires with nothing
        // deferred does nothing.
        Location l = deferredLocation;
        if (l != null) {
            deferredLocation = null;
            geocodeTask = new GeocodeTask();
            inProgress = true;
            geocodeTask.executeTask(l);
        }
    }

    public interface GeocodeListener {
        public void onCityResult(GeocodeResult r);
    }
}
