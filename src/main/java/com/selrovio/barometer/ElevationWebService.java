/*
 * Looks up the ground elevation of a location by querying a series of web elevation services in
 * the background, and reports the outcome to a weakly held listener. onLocationChanged starts a
 * LookupTask when none is running; while one runs, a location at least minDistance away is queued
 * as pending instead. The task walks the configured source order, skipping sources whose coverage
 * area misses the location or that are blocked in the shared BlackList held by Status, and stops
 * at the first elevation, a queued location or cancellation. Each query outcome updates that
 * source's blacklist entry. onPostExecute stores the result, clears lookupTask, starts the pending
 * lookup if it is still far enough away, and then notifies the listener.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Xml;

import com.selrovio.barometerfree.R;
import com.selrovio.utils.Connectivity;
import com.selrovio.utils.ObjectStreams;
import com.selrovio.utils.SerializableLocation;
import com.selrovio.utils.TaskExecutor;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ElevationWebService {

    /**
     * Both callbacks come from notifyListener, which runs in onPostExecute on the UI thread;
     * onFailure receives the no-network guess of the task that just finished.
     */
    public interface ElevationListener {
        public void onElevation(ElevationData point);
        public void onFailure(boolean noNetwork);
    }

    /**
     * Non-null only while a lookup is in flight: set in startTask and cleared in onPostExecute, so
     * isRunning and getLocation depend on it.
     */
    private ElevationWebService.LookupTask lookupTask = null;

    /**
     * When true, a newer location waits in pendingLocation until the running task ends;
     * doInBackground also reads it to abandon its search early.
     */
    private boolean pending = false;
    /**
     * Counts locations queued during lookups; onPostExecute resets it after a success, or after a
     * failure with nothing queued.
     */
    private int retryCount = 0;
    private Location pendingLocation = null;
    /**
     * Distance in meters (as returned by Location.distanceTo) a new fix must move before it is
     * worth a new lookup; 0 means any fix qualifies.
     */
    private float minDistance = 0;

    /**
     * Last lookup result; onPostExecute sets it to null after a failed lookup, so the listener
     * never sees a stale value.
     */
    private ElevationWebService.ElevationData elevation = null;
    private Location requestedLocation = null;

    /**
     * Starts out holding nothing, so notifyListener does nothing until setListener is called; the
     * weak reference keeps the service from holding the listener alive.
     */
    private WeakReference<ElevationWebService.ElevationListener> listener = new WeakReference<ElevationWebService.ElevationListener>(null);

    /**
     * A null elevation selects onFailure, so a failed lookup is reported even when no earlier
     * result exists.
     */
    private void notifyListener(ElevationWebService.ElevationData elevation, boolean noNetwork) {
        ElevationWebService.ElevationListener barometerListener = listener.get();
        if (barometerListener != null)
        {
            if (elevation != null)
                barometerListener.onElevation(elevation);
            else
                barometerListener.onFailure(noNetwork);
        }
    }

    /**
     * requestedLocation is stored before execution so getLocation can report it at once; callers
     * only invoke this while lookupTask is null.
     */
    private void startTask(Location l)
    {
        requestedLocation = l;
        lookupTask = new ElevationWebService.LookupTask();
        TaskExecutor.execute(lookupTask, requestedLocation);
    }

    /**
     * Returns the newest location already asked for: the queued one if any, otherwise the one
     * being looked up, and null when idle.
     */
    public Location getLocation()
    {
        if (lookupTask == null)
            return null;
        if (pending)
            return pendingLocation;
        else
            return requestedLocation;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    /**
     * Example with minDistance 100: a task runs for A and a fix 150 m from A arrives, so it
     * becomes pending with retryCount 1; the next fix is measured against that pending point, and
     * a fourth qualifying fix (retryCount 4) is ignored.
     */
    public void onLocationChanged(Location location) {
        if (lookupTask != null) {
            // getLocation cannot be null here because lookupTask is set.
            float distance = getLocation().distanceTo(location);
            if (distance >= minDistance) {
                // The counter rises before the test, so only the first three qualifying fixes
                // replace pendingLocation; later ones still increase the count.
                if (++retryCount <= 3) {

                    pending = true;
                    pendingLocation = location;
                }
            }
        }
        else {
            startTask(location);
        }
    }

    public void setListener(ElevationWebService.ElevationListener listener) {
        this.listener = new WeakReference<ElevationWebService.ElevationListener>(listener);
    }

    public boolean isRunning() {
        return lookupTask != null;
    }

    /**
     * Holds one entry per Sources value, indexed by ordinal, including NONE; the array is sized
     * from the enum so every source has an entry.
     */
    public static class BlackList implements Serializable {
        BlackList() {
            mList = new ElevationWebService.BlackListEntry[ElevationWebService.Sources.values().length];
            for(int i=0; i<mList.length; i++) {
                mList[i] = new ElevationWebService.BlackListEntry();
            }
            mGoogleServiceJustOverQuota = false;
        }

        public boolean mGoogleServiceJustOverQuota = false;

        public ElevationWebService.BlackListEntry[] mList;
    }

    /**
     * Keeps two independent blocks, both as epoch milliseconds: mTimeout blocks the source
     * everywhere, while mBlackListLocation with mBlackListTimeout blocks it only near that place.
     */
    public static class BlackListEntry implements Serializable {
        public long mSoftCount = 0;
        public long mTimeout = 0;
        public SerializableLocation mBlackListLocation = null;
        public long mBlackListTimeout = 0;

        /**
         * Called after a successful answer so that earlier failures no longer delay this source.
         */
        void reset() {
            mSoftCount = 0;
            mTimeout = 0;
            mBlackListLocation = null;
            mBlackListTimeout = 0;
        }

        /**
         * Example: 30 minutes gives now + 1,800,000 ms; the long literal keeps the product in long
         * arithmetic, and an earlier timeout is replaced even if it was later.
         */
        void blockForMinutes(int minutes) {
            mTimeout = System.currentTimeMillis() + minutes*60*1000L;
        }

        /**
         * With a location the block applies only within 3 km of it (see isSourceUsable); without
         * one the whole source is blocked. Example: 1 day gives 86,400,000 ms.
         */
        void blockForDays(int days, Location location) {
            if (location != null) {
                mBlackListLocation = new SerializableLocation(location);
                mBlackListTimeout = System.currentTimeMillis() + days * 24L * 60 * 60 * 1000;
            }
            else {
                mTimeout = System.currentTimeMillis() + days * 24L * 60 * 60 * 1000;
            }
        }

        void incrementSoftBlock() {
            // Back-off in minutes, indexed by the number of consecutive soft failures
            int minuteSchedule[] = {0, 1, 5, 60, 24*60};
            // The count saturates at 4, so consecutive soft failures wait 1, 5, 60 and then 1440
            // minutes every time; entry 0 is never used after the increment.
            if (mSoftCount<4)
                mSoftCount++;
            // The largest product, 1440 * 60 * 1000 = 86,400,000, still fits in an int before
            // widening.
            long timeout = minuteSchedule[(int)mSoftCount]*60*1000;
            mTimeout = System.currentTimeMillis() + timeout;
        }
    }

    public enum QueryFailReason {
        NONE,
        NO_ANSWER,
        WRONG_ANSWER,
        NO_DATA,
        SERVER_BUSY,
        QUOTA_HOUR,
        QUOTA_DAY,
        QUOTA_WEEK,
        QUOTA_MONTH;

        /**
         * Only doInBackground uses this, to stop querying the other Geonames sources after one of
         * them failed this way.
         */
        boolean isTransient() {
            return (this==NO_ANSWER || this==WRONG_ANSWER);
        }
    }

    /**
     * Ordinals index BlackList.mList, so inserting or reordering values changes which entry each
     * source uses.
     */
    public enum Sources {
        NONE,
        GOOGLE,
        GOOGLE_ANONYM,
        USGS,
        GEONAMES_SRTM1,
        GEONAMES_SRTM3,
        GEONAMES_ASTER,
        EARTHTOOLS;

        /**
         * Matches exactly the three Geonames variants that blacklistSource blocks together.
         */
        boolean isGeonames() {
            return (this == ElevationWebService.Sources.GEONAMES_SRTM1 || this == ElevationWebService.Sources.GEONAMES_SRTM3 || this == ElevationWebService.Sources.GEONAMES_ASTER);
        }
    }

    /**
     * Altitude and accuracies are in meters (as describe prints them); mAltitudeValid is false for
     * NaN altitudes and for objects deserialized without a location.
     */
    public static class ElevationData implements ElevationWebService.QueryAnswer {
        ElevationData() {
        }

        ElevationData(float altitude) {
            mAltitude = altitude;
            mHorAccuracy = 0;
            mVerAccuracy = 0;
            mAltitudeValid = !Float.isNaN(mAltitude);
        }

        ElevationData(float altitude, float horizontalResolution) {
            mAltitude = altitude;
            mHorAccuracy = horizontalResolution;
            mVerAccuracy = 0;
            mAltitudeValid = !Float.isNaN(mAltitude);
        }

        public String describe() {
            String info;
            if (mAltitudeValid)
            {
                info = String.format("\n" +
                                "    Altitude: %s\n" +
                                "    Accuracy: h:%s v:%s\n" +
                                "    Location: %s\n" +
                                "    Source: %s",
                        String.format("%.0f m", mAltitude), String.format("%.0f m", mHorAccuracy), String.format("%.0f m", mVerAccuracy),
                        location != null ? location.toString() : "null",
                        mWebSource.toString());
            }
            else
            {
                info = "Invalid";
            }
            return info;
        }

        /**
         * Set by querySource and again by doInBackground, so a returned result always names the
         * source that produced it.
         */
        public ElevationWebService.Sources mWebSource = ElevationWebService.Sources.NONE;
        public float mAltitude;
        public float mHorAccuracy;
        public float mVerAccuracy;
        public boolean mAltitudeValid = false;

        /**
         * Location is not Serializable, so it is marked transient and written separately as a
         * Parcelable by writeObject and readObject.
         */
        public transient Location location = null;
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Must read in the same order writeObject writes: default fields first, then the
            // parcelable location.
            location = (Location) ObjectStreams.readParcelable(in, Location.class.getClassLoader());
            // A result without a location cannot be tied to a place, so it is treated as invalid.
            if (location == null)
                mAltitudeValid = false;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            ObjectStreams.writeParcelable(out, location);
        }
    }

    /**
     * Wraps a failure reason with its source; querySource turns the reason into a blacklist block.
     */
    public static class QueryFail implements ElevationWebService.QueryAnswer {
        QueryFail(ElevationWebService.QueryFailReason reason, ElevationWebService.Sources source) {
            mReason = reason;
            mSource = source;
        }

        ElevationWebService.QueryFailReason mReason = ElevationWebService.QueryFailReason.NONE;
        ElevationWebService.Sources mSource = ElevationWebService.Sources.NONE;

        /**
         * Lets a failure be reported both inside a parse method and again in querySource while
         * sending the analytics event only once.
         */
        boolean mAnalyticsTold = false;

        void report() {
            logAnalytics();
        }

        void reportWithLocation(Location location) {
            logAnalytics();
            logFailure(location, null);
        }

        void reportWithLocationAndAnswer(Location location, String json) {
            logAnalytics();
            logFailure(location, json);
        }

        /**
         * Example: parseGoogleResponse calls reportWithLocationAndAnswer and querySource then
         * calls report, yet only one event is sent.
         */
        void logAnalytics() {
            if (!mAnalyticsTold) {
                BarometerApp.getAnalytics().event("Log_WebEl").action(mReason.toString()).param("Elevation_Src", mSource.toString()).send();
            }
            mAnalyticsTold = true;
        }

        /**
         * Not guarded by mAnalyticsTold, so each call writes the log lines and sends one more
         * crash report.
         */
        void logFailure(Location location, String answer) {
            FirebaseCrash.log("Exc_"+mSource.toString()+"_"+mReason.toString());
            if (location != null)
                FirebaseCrash.log(String.format((Locale)null, "Location" + " (@%.5f,%.5f)", location.getLatitude(), location.getLongitude()));
            if (answer != null)
                FirebaseCrash.log("ANSWER: "+ answer);
            FirebaseCrash.report( new Exception("Log_WebEl") );
        }
    }

    /**
     * Every query method returns an ElevationData, a QueryFail or null; callers tell them apart
     * with instanceof.
     */
    public interface QueryAnswer extends Serializable {
    }

    /**
     * onPreExecute runs on the UI thread and captures the context, source order and connectivity;
     * doInBackground runs the queries off the UI thread; onPostExecute updates the outer service
     * on the UI thread.
     */
    private class LookupTask extends AsyncTask<Location, Void, ElevationData>
    {
        private Context context = null;
        private Location location = null;
        /**
         * User-configured preference order; indices into it are what the find methods return.
         */
        private ElevationWebService.Sources[] sourceOrder = null;
        /**
         * Set in onPreExecute from connectivity and recomputed in doInBackground; read by
         * onPostExecute for the listener.
         */
        boolean noNetwork = false;

        /**
         * ageMs is a tolerance: a block that expires within ageMs of now does not exclude a
         * source. Returns the first match in preference order, or -1.
         */
        private int findSourceIndex(int ageMs)
        {
            for (int i= 0; i < sourceOrder.length; i++)
            {
                if (isSourceUsable(sourceOrder[i], ageMs))
                {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Used only when the strict search found nothing: it first tolerates blocks ending within
         * an hour, then within a day. Example: a source blocked for 5 more hours fails the first
         * pass and is picked by the second.
         */
        private int findAvailableSource()
        {
            int sourceIndex = findSourceIndex(60*60*1000);
            if (sourceIndex == -1)
                sourceIndex = findSourceIndex(24*60*60*1000);
            return sourceIndex;
        }

        /**
         * Strict search (no tolerance) starting after current; passing -1 searches from the start,
         * and -1 is returned when nothing is left.
         */
        private int findNextSource(int current)
        {
            int sourceIndex = current;
            boolean found = false;
            for (int i=sourceIndex + 1; !found && i<sourceOrder.length; i++)
            {
                if (isSourceUsable(sourceOrder[i], 0)) {
                    found = true;
                    sourceIndex = i;
                }
            }
            if (!found)
                sourceIndex = -1;
            return sourceIndex;
        }

        /**
         * Dispatches to the matching service and then updates that source's shared blacklist
         * entry: success clears it; NO_ANSWER backs off; NO_DATA blocks near this location for a
         * day; SERVER_BUSY blocks for a minute; hourly, daily and longer quotas block for 30, 720
         * and 1440 minutes. WRONG_ANSWER leaves the entry unchanged, and a null answer touches
         * neither the entry nor the reporting.
         */
        private QueryAnswer querySource(ElevationWebService.Sources source)
        {
            BarometerApp.getAnalytics().eventAction("Log_WebEl", "Request").param("Elevation_Src", source.toString()).send();

            QueryAnswer answer = null;
            switch (source)
            {
                case GOOGLE:
                case GOOGLE_ANONYM:
                    answer = queryGoogle(source);
                    break;

                case GEONAMES_SRTM1:
                case GEONAMES_SRTM3:
                case GEONAMES_ASTER:
                    answer = queryGeonames(source);
                    break;

                case USGS:
                    answer = queryUsgs();
                    break;

                case EARTHTOOLS:
                    answer = queryEarthtools();
                    break;

                default:
                    break;
            }

            // The blacklist comes from the Status singleton, so blocks set here affect later
            // lookups as well.
            BlackList blackList = com.selrovio.barometer.Status.getInstance().mElevationSourcesBlackList;
            BlackListEntry sourceBlackList = blackList.mList[source.ordinal()];
            if (answer instanceof ElevationData)
            {
                ((ElevationData)answer).mWebSource = source;
                sourceBlackList.reset();
            }
            else if (answer instanceof QueryFail)
            {
                QueryFailReason reason = ((QueryFail) answer).mReason;
                switch (reason) {
                    case NO_ANSWER:
                        sourceBlackList.incrementSoftBlock();
                        break;
                    case NO_DATA:
                        // Passes the task's location so only requests within 3 km of it are
                        // blocked.
                        sourceBlackList.blockForDays(1, location);
                        break;
                    case SERVER_BUSY:
                        sourceBlackList.blockForMinutes(1);
                        break;
                    case QUOTA_HOUR:
                        blacklistSource(source, 30);
                        break;
                    case QUOTA_DAY:
                        blacklistSource(source, 720);
                        break;
                    case QUOTA_WEEK:
                    case QUOTA_MONTH:
                        blacklistSource(source, 1440);
                    default:
                        break;
                }

                ((QueryFail)answer).report();
            }
            return answer;
        }

        /**
         * Quota blocks on one Geonames variant are copied to all three, so the loop does not spend
         * queries on siblings with the same quota.
         */
        private void blacklistSource(ElevationWebService.Sources source, int minutes)
        {
            BlackList blackList = com.selrovio.barometer.Status.getInstance().mElevationSourcesBlackList;

            // Geonames services share one quota
            if (source == ElevationWebService.Sources.GEONAMES_SRTM1 || source == ElevationWebService.Sources.GEONAMES_SRTM3 || source == ElevationWebService.Sources.GEONAMES_ASTER)
            {
                blackList.mList[ElevationWebService.Sources.GEONAMES_SRTM1.ordinal()].blockForMinutes(minutes);
                blackList.mList[ElevationWebService.Sources.GEONAMES_SRTM3.ordinal()].blockForMinutes(minutes);
                blackList.mList[ElevationWebService.Sources.GEONAMES_ASTER.ordinal()].blockForMinutes(minutes);
            }
            else
            {
                blackList.mList[source.ordinal()].blockForMinutes(minutes);
            }
        }

        /**
         * Decides coverage first (Google everywhere, the others by latitude and longitude boxes or
         * GeoRegions), then lets any active block override it. Example: latitude 62 allows
         * GEONAMES_ASTER (below 83) but not the SRTM variants (not below 60).
         */
        private boolean isSourceUsable(ElevationWebService.Sources source, int ageMs)
        {
            boolean usable = false;

            switch (source)
            {
                case GOOGLE:
                case GOOGLE_ANONYM:
                {
                    usable = true;
                }
                break;

                case GEONAMES_ASTER:
                {
                    double latitude = location.getLatitude();
                    usable = (latitude < 83 && latitude > -65);
                }
                break;

                case GEONAMES_SRTM1:
                case GEONAMES_SRTM3:
                {
                    double latitude = location.getLatitude();
                    usable = (latitude < 60 && latitude > -56);
                }
                break;

                case USGS:
                {
                    usable = GeoRegions.getInstance().isUsgsCovered(location);
                }
                break;

                case EARTHTOOLS:
                {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    // Usable inside either box: latitude 35 to 60 with longitude -15 to 35, or
                    // latitude 20 to 50 with longitude -125 to -65, bounds excluded.
                    usable = ((latitude < 60 && latitude > 35 && longitude < 35 && longitude > -15) ||
                              (latitude < 50 && latitude > 20 && longitude < -65 && longitude > -125));
                }
                break;

                default:
                    break;
            }

            // A block that ends within ageMs lets the source through; a location block covers
            // 3 km around its place until its own timeout.
            BlackListEntry entry = com.selrovio.barometer.Status.getInstance().mElevationSourcesBlackList.mList[source.ordinal()];
            // Example: with mTimeout 30 minutes ahead, ageMs 0 blocks the source, but the one-hour
            // tolerance of findAvailableSource lets it through.
            long now = System.currentTimeMillis();
            if (entry.mTimeout > now + ageMs || (entry.mBlackListLocation != null && entry.mBlackListTimeout > now
                    && entry.mBlackListLocation.distanceToLocation(location) < 3000))
                usable = false;

            return usable;
        }

        /**
         * The URL format comes from a string resource and is filled with latitude, longitude and
         * the API key; any IOException, including HTTP error statuses that make getInputStream
         * throw, becomes NO_ANSWER.
         */
        private QueryAnswer queryGoogle(ElevationWebService.Sources service)
        {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            QueryAnswer answer = null;

            Resources res = context.getResources();
            String format = res.getString(service == ElevationWebService.Sources.GOOGLE_ANONYM ? R.string.elevation_googleapi_anonym_url : R.string.elevation_googleapi_url);
            // A null Locale keeps '.' as the decimal separator in the URL whatever the device
            // language is.
            String urlString = String.format((Locale)null, format, location.getLatitude(), location.getLongitude(), res.getString(R.string.google_elevation_key));

            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());

                answer = parseGoogleResponse(inputStream, service);
            }
            catch (IOException e) {
                e.printStackTrace();
                answer = new QueryFail(QueryFailReason.NO_ANSWER, service);
            }
            finally {
                // Stream and connection are released in finally so failed requests do not leave
                // them open; a failing close is ignored.
                if (inputStream != null)
                {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return answer;
        }

        /**
         * Reads the whole body, then maps the status field: OK yields the first result,
         * OVER_QUERY_LIMIT becomes QUOTA_DAY, and REQUEST_DENIED (also assumed when the status is
         * missing) becomes WRONG_ANSWER. Any other status returns null, which querySource neither
         * blocks nor reports.
         */
        private QueryAnswer parseGoogleResponse(InputStream inputStream, ElevationWebService.Sources service) throws IOException {
            QueryAnswer answer = null;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            final String jsonString = new String(baos.toByteArray());

            try {
                JSONObject obj = new JSONObject( jsonString );
                String state = obj.optString("status", "REQUEST_DENIED");
                if ("OK".equals(state))
                {
                    JSONArray array = obj.getJSONArray("results");
                    // An empty results array makes getJSONObject throw JSONException, which ends
                    // up as WRONG_ANSWER below.
                    JSONObject o = array.getJSONObject(0);
                    float altitude = (float)o.getDouble("elevation");
                    // Negative heights become 0 unless GeoRegions allows them here. Example: -3.2
                    // at a location where negatives are not allowed is stored as 0.
                    if (altitude < 0) {
                        if (!GeoRegions.getInstance().allowsNegativeElevation(location))
                            altitude = 0;
                    }
                    // The optional resolution becomes the horizontal accuracy, defaulting to 0.
                    answer = new ElevationData(altitude, (float) o.optDouble("resolution", 0));

                }
                else if ("OVER_QUERY_LIMIT".equals(state))
                {
                    answer = new QueryFail(QueryFailReason.QUOTA_DAY, service);
                } else if ("REQUEST_DENIED".equals(state))
                {
                    answer = new QueryFail(QueryFailReason.WRONG_ANSWER, service);
                    ((QueryFail) answer).reportWithLocationAndAnswer(location, jsonString);
                }
            } catch (JSONException e) {
                answer = new QueryFail(QueryFailReason.WRONG_ANSWER, service);
                ((QueryFail)answer).reportWithLocationAndAnswer(location, jsonString);
                e.printStackTrace();
            }
            return answer;
        }


        /**
         * Picks the method string for the requested variant from resources; only the three
         * Geonames sources are ever passed here.
         */
        private QueryAnswer queryGeonames(ElevationWebService.Sources service)
        {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            QueryAnswer answer = null;
            String srt = null;
            Resources res = context.getResources();
            switch (service)
            {
                case GEONAMES_SRTM1:
                    srt = res.getString(R.string.elevation_geonames_method_srtm1);
                    break;
                case GEONAMES_SRTM3:
                    srt = res.getString(R.string.elevation_geonames_method_srtm3);
                    break;
                case GEONAMES_ASTER:
                    srt = res.getString(R.string.elevation_geonames_method_aster);
                    break;
            }

            String format = res.getString(R.string.elevation_geonames_url);
            String urlString = String.format((Locale)null, format, srt, location.getLatitude(), location.getLongitude());

            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());

                answer = parseGeonamesResponse(inputStream, service);
            }
            catch (IOException e) {
                e.printStackTrace();
                answer = new QueryFail(QueryFailReason.NO_ANSWER, service);
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return answer;
        }

        /**
         * Uses the first key present among srtm1, srtm3 and astergdem; otherwise a listed status
         * value becomes WRONG_ANSWER, SERVER_BUSY or a quota reason. Altitudes not above -9999,
         * including the -32768 default, count as no value.
         */
        private QueryAnswer parseGeonamesResponse(InputStream inputStream, ElevationWebService.Sources service) throws IOException {

            QueryAnswer answer = null;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            try {

                byte [] asByteArray = baos.toByteArray();
                final String jsonString = new String(asByteArray);

                JSONObject obj = new JSONObject( jsonString );
                if (obj != null) {

                    float altitude = -32768;
                    if (obj.has("srtm1")) {
                        altitude = (float) obj.optDouble("srtm1", -32768);
                    } else if (obj.has("srtm3")) {
                        altitude = (float) obj.optDouble("srtm3", -32768);
                    } else if (obj.has("astergdem")) {
                        altitude = (float) obj.optDouble("astergdem", -32768);
                    } else {
                        JSONObject status = obj.optJSONObject("status");
                        if (status != null) {
                            int code = status.optInt("value", 0);
                            switch (code) {
                                case 10:
                                case 12:
                                case 14:
                                case 21:
                                case 23:
                                    answer = new QueryFail(QueryFailReason.WRONG_ANSWER, service);
                                    break;
                                case 13: 
                                case 22:
                                    answer = new QueryFail(QueryFailReason.SERVER_BUSY, service);
                                    break;
                                case 18:
                                    answer = new QueryFail(QueryFailReason.QUOTA_DAY, service);
                                    break;
                                case 19:
                                    answer = new QueryFail(QueryFailReason.QUOTA_HOUR, service);
                                    break;
                                case 20:
                                    answer = new QueryFail(QueryFailReason.QUOTA_WEEK, service);
                                    break;
                            }
                        }
                    }

                    // Example: {"srtm3": -32768} yields no altitude and no status, so the result
                    // is NO_DATA; an unlisted status code also ends as NO_DATA, while a listed one
                    // keeps its mapped reason.
                    if (altitude > -9999) {
                        answer = new ElevationData(altitude);
                    } else if (answer == null) {
                        answer = new QueryFail(QueryFailReason.NO_DATA, service);
                    }
                }
            } catch (JSONException e) {
                answer = new QueryFail(QueryFailReason.WRONG_ANSWER, service);
                e.printStackTrace();
            }

            return answer;
        }

        /**
         * Same request pattern as queryGoogle with the USGS template; I/O errors become NO_ANSWER
         * for USGS.
         */
        private QueryAnswer queryUsgs()
        {
            HttpURLConnection urlConnection = null;
            QueryAnswer answer = null;
            InputStream inputStream = null;
            Resources res = context.getResources();
            String urlTemplate = res.getString(R.string.elevation_usgsapi_url);
            String urlString = String.format((Locale)null, urlTemplate, location.getLatitude(), location.getLongitude());
            try {

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                answer = parseUsgsResponse(inputStream);
            }
            catch (IOException e) {
                e.printStackTrace();
                answer = new QueryFail(QueryFailReason.NO_ANSWER, ElevationWebService.Sources.USGS);
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return answer;
        }

        /**
         * Looks for the nested Elevation_Query object; if it is missing the body is reported as
         * WRONG_ANSWER, and an Elevation value that is missing or not above -9999 is reported as
         * NO_DATA with the location. Any other exception also gives WRONG_ANSWER, though without a
         * report.
         */
        private QueryAnswer parseUsgsResponse(InputStream inputStream) throws IOException {

            QueryAnswer answer = null;

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            try {
                final String jsonString = new String(baos.toByteArray());
                JSONObject obj = new JSONObject( jsonString );
                JSONObject query = null;
                if (obj != null)
                {
                    obj = obj.optJSONObject("USGS_Elevation_Point_Query_Service");
                    if (obj != null)
                        query = obj.optJSONObject("Elevation_Query");
                }
                if (query != null)
                {
                    float altitude = (float)query.optDouble("Elevation", -32768);
                    if (altitude > -9999) {
                        answer = new ElevationData(altitude);
                    } else {
                        answer = new QueryFail(QueryFailReason.NO_DATA, ElevationWebService.Sources.USGS);
                        ((QueryFail)answer).reportWithLocation(location);
                    }
                }
                else
                {
                    answer = new QueryFail(QueryFailReason.WRONG_ANSWER, ElevationWebService.Sources.USGS);
                    ((QueryFail)answer).reportWithLocationAndAnswer(location, jsonString);
                }
            } catch (Exception e) {
                answer = new QueryFail(QueryFailReason.WRONG_ANSWER, ElevationWebService.Sources.USGS);
                e.printStackTrace();
            }

            return answer;
        }

        /**
         * Same request pattern with the EarthTools template; I/O errors become NO_ANSWER for
         * EarthTools.
         */
        private QueryAnswer queryEarthtools()
        {
            HttpURLConnection urlConnection = null;
            QueryAnswer answer = null;
            InputStream inputStream = null;
            Resources res = context.getResources();
            String urlTemplate = res.getString(R.string.elevation_earthtools_url);
            String urlString = String.format((Locale)null, urlTemplate, location.getLatitude(), location.getLongitude());
            try {

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                answer = parseEarthtoolsResponse(inputStream);
            }
            catch (IOException e) {
                e.printStackTrace();
                answer = new QueryFail(QueryFailReason.NO_ANSWER, ElevationWebService.Sources.EARTHTOOLS);
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return answer;
        }

        /**
         * Pull-parses the XML until a start tag named meters (in any case) is found and expects
         * the event right after it to be its text. Example: <meters>412.5</meters> gives 412.5,
         * while an empty <meters/> yields END_TAG and so WRONG_ANSWER.
         */
        private QueryAnswer parseEarthtoolsResponse(InputStream inputStream) {
            QueryAnswer answer;

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the document's encoding itself.
                parser.setInput(inputStream, null);

                parser.nextTag();
                boolean found = false;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !found)
                {
                    String name = parser.getName();
                    // Testing the event type first keeps getName from being dereferenced on
                    // non-tag events, where it returns null.
                    if (event == XmlPullParser.START_TAG  && name.equalsIgnoreCase("meters")) {
                        found = true;
                    }
                    // The parser advances once more after the match, so the loop exits with event
                    // set to the token that follows the tag.
                    event = parser.next();
                }
                if (event == XmlPullParser.TEXT && found)
                {
                    String altitudeText = parser.getText();
                    float altitude = -9999;
                    if (altitudeText != null)
                        altitude = Float.parseFloat(altitudeText);

                    if (altitude > -9999)
                    {
                        answer = new ElevationData(altitude);
                    }
                    else
                    {
                        answer = new QueryFail(QueryFailReason.NO_DATA, ElevationWebService.Sources.EARTHTOOLS);
                        ((QueryFail)answer).reportWithLocation(location);
                    }
                }
                else
                {
                    answer = new QueryFail(QueryFailReason.WRONG_ANSWER, ElevationWebService.Sources.EARTHTOOLS);
                    ((QueryFail)answer).reportWithLocation(location);
                }
            } catch (Exception e) {
                answer = new QueryFail(QueryFailReason.WRONG_ANSWER, ElevationWebService.Sources.EARTHTOOLS);
                ((QueryFail)answer).reportWithLocation(location);
                e.printStackTrace();
            }
            return answer;
        }

        @Override
        protected ElevationData doInBackground(Location... params) {
            ElevationWebService.ElevationData result = null;
            location = params[0];
            if (!noNetwork)
            {
                boolean other_error = false;
                boolean geonames_error = false;
                int tries = 0;

                int sourceIndex = findNextSource(-1);

                while (!pending && !isCancelled() && result == null && sourceIndex >= 0)
                {
                    // Also counted when a Geonames source is skipped, so skipped sources count
                    // toward the no-network test below.
                    tries++;
                    ElevationWebService.Sources source = sourceOrder[sourceIndex];

                    // Skip the remaining Geonames services once one of them failed
                    boolean querySource = true;
                    if (source.isGeonames() && geonames_error)
                        querySource = false;

                    QueryAnswer answer = null;
                    if (querySource)
                        answer = querySource(source);

                    if (answer instanceof ElevationData) {
                        result = (ElevationData)answer;
                        result.mWebSource = source;
                    }
                    else if (answer instanceof QueryFail)
                    {
                        QueryFailReason reason = ((QueryFail) answer).mReason;
                        // Any reason other than NO_ANSWER means some server replied, which rules
                        // out a missing network.
                        other_error |= (reason != QueryFailReason.NO_ANSWER);
                        // After a transient Geonames failure the remaining Geonames variants are
                        // skipped, since they are served by one service.
                        geonames_error |= (reason.isTransient() && source.isGeonames());
                    }

                    if (result == null)
                        sourceIndex = findNextSource(sourceIndex);
                }

                // Only unanswered requests on several sources point to a missing network
                noNetwork = !other_error && (tries>=2);
                if (!pending && !isCancelled()) {
                    if (tries == 0) {
                        // The fallback result is not checked for pending or cancellation again,
                        // and its outcome still updates the blacklist inside querySource.
                        sourceIndex = findAvailableSource();
                        if (sourceIndex >= 0)
                        {
                            QueryAnswer answer = querySource(sourceOrder[sourceIndex]);
                            tries++;
                            if (answer instanceof ElevationData)
                                result = (ElevationData)answer;
                        }
                    }

                    if (tries > 0 && result == null) {
                        // Sent once per lookup, and only when at least one source was tried
                        // without success.
                        BarometerApp.getAnalytics().sendEvent("Log_WebEl", "Fail_ALL");
                    }

                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ElevationData elevation) {
            super.onPostExecute(elevation);
            if (elevation != null) {
                elevation.location = new Location(location);
                ElevationWebService.this.elevation = elevation;
                ElevationWebService.this.retryCount = 0;
            }
            else {
                ElevationWebService.this.elevation = null;

                // After a failure with a location queued, the count is kept, so repeated failures
                // while moving still use up the three allowed queued fixes.
                if (!pending)
                    ElevationWebService.this.retryCount = 0;
            }
            ElevationWebService.this.lookupTask = null;

            if (pending) {
                // Distance is measured from the location just looked up. Example: with minDistance
                // 50, a pending point 30 m away is dropped and no new task starts.
                float distance = location.distanceTo(pendingLocation);
                Location nextRequestLocation = pendingLocation;
                pending = false;
                pendingLocation = null;

                if (distance >= minDistance) {
                    startTask(nextRequestLocation);
                }
            }

            // Passes the stored field, which is null after a failure, so the listener gets
            // onFailure with this task's noNetwork guess.
            notifyListener(ElevationWebService.this.elevation, noNetwork);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context = BarometerApp.getAppContext();
            sourceOrder = Settings.getInstance().getElevationSources();
            noNetwork = !Connectivity.isConnected();
        }
    }

}
