/*
 * Finds nearby airports for a device location, downloads their recent weather reports and hands
 * one AirportCollection to a listener. startRequest starts a WeatherRequestTask. Its
 * runInBackground searches bounding boxes of growing radius for stations, fetches an XML history
 * for each station in order of distance, and falls back to a single backup observation when the
 * main source fails. onPostExecute then delivers the result, starts a new request if the device
 * has moved far enough, or schedules one delayed retry through RetryHandler. The fields task,
 * busy, lastLocation and retryCount link the task callbacks to the public methods.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.prefs.NetworkUtils;

import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.AsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds at most one running WeatherRequestTask at a time; a location that arrives while a task
 * runs is kept in lastLocation and used after that task finishes.
 */
public class AirportSearch {

    /**
     * Message code for RetryHandler; it is removed before each new request so that a pending retry
     * cannot start a second task.
     */
    private static final int MSG_ID_RETRY = 3001;

    /**
     * Non-null from startRequest until onPostExecute, or until the offline branch in
     * callOnPreExecute clears it; onLocationUpdate uses it to decide whether to queue the location
     * or start a request.
     */
    private WeatherRequestTask task = null;

    private Handler handler;

    /**
     * Retry state: 0 means no failure yet, 1 means one delayed retry has been scheduled, and -1
     * means retries are used up, so every later failure is reported at once; a successful result
     * resets it to 0.
     */
    private int retryCount = 0;

    private boolean busy = false;

    /**
     * Distance in meters that a queued location must be from the finished request's location
     * before onPostExecute starts another request for it; lastLocation holds that queued location,
     * or the location to retry.
     */
    private float minMoveDistance = 0.f;
    private Location lastLocation = null;

    /**
     * Weak, so this object never keeps a listener alive; notifications are dropped without error
     * once the listener has been collected.
     */
    private WeakReference<WeatherListener> listener;

    /**
     * The data delivered to the listener: the collection together with the location it was
     * searched around, so the receiver can tell which position the data belongs to.
     */
    public static class LoadResult
    {
        AirportCollection collection;
        Location location;

        LoadResult(AirportCollection collection, Location location)
        {
            this.collection = collection;
            this.location = location;
        }
    }

    public interface WeatherListener
    {
        void onResult(LoadResult result);
        void onFailure();
    }

    /**
     * Runs on the main looper and holds its AirportSearch only weakly, so a delayed retry message
     * does not keep a discarded search alive; if the search is gone the message does nothing.
     */
    private static class RetryHandler extends Handler
    {
        WeakReference<AirportSearch> parent;

        RetryHandler(AirportSearch parent)
        {
            super(Looper.getMainLooper());

            this.parent = new WeakReference<AirportSearch>(parent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == MSG_ID_RETRY) {
                AirportSearch parent = this.parent.get();
                if (parent != null) {
                    parent.retryLastLocation();
                }
            }
        }
    }

    /**
     * Latitude and longitude limits in degrees, used to fill the station list query.
     */
    private static class BoundingBox
    {
        public final double minLat;
        public final double maxLat;
        public final double minLon;
        public final double maxLon;

        public BoundingBox(double minLat, double maxLat, double minLon, double maxLon) {
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLon = minLon;
            this.maxLon = maxLon;
        }

        @Override
        public String toString() {
            return "BoundingBox{" +
                    "minLat=" + minLat +
                    ", maxLat=" + maxLat +
                    ", minLon=" + minLon +
                    ", maxLon=" + maxLon +
                    '}';
        }
    }

    /**
     * Pressures in hPa parsed from a raw report; -1 means the value was not found.
     */
    private static class PressureReading
    {
        public float qnh;
        public float slp;

        PressureReading(float qnh, float slp)
        {
            this.qnh = qnh;
            this.slp = slp;
        }
    }

    /**
     * Each pattern begins with a greedy ".* ", so find() matches the last occurrence in the text;
     * the group must follow a space.
     */
    private Pattern seaLevelPressurePattern = null;
    private Pattern qnhPattern = null;
    private Pattern altimeterPattern = null;

    /**
     * Creates the retry handler and an empty listener reference, so notify calls are harmless
     * before setListener is called.
     */
    AirportSearch()
    {
        handler = new RetryHandler(this);
        listener = new WeakReference<>(null);

        seaLevelPressurePattern = Pattern.compile(".* SLP([0123456789]{3}?).*");
        qnhPattern = Pattern.compile(".* Q([0123456789]{4}?).*");
        altimeterPattern = Pattern.compile(".* A([0123456789]{4}?).*");
    }

    /**
     * Starts a new task immediately, whether or not one is already running; callers such as
     * onLocationUpdate check task first.
     */
    public void startRequest(Location location)
    {
        // Drop any pending retry.
        handler.removeMessages(MSG_ID_RETRY);
        // Cleared because this request now serves any queued location; otherwise onPostExecute
        // could fetch the same place again.
        lastLocation = null;

        task = new WeatherRequestTask();
        busy = true;
        task.executeOnPool(location);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setListener(WeatherListener listener)
    {
        this.listener = new WeakReference<>(listener);
    }

    // this is used to determine whether to run another task after first completes or not.
    public void setMinMoveDistance(float minMoveDistance) {
        this.minMoveDistance = minMoveDistance;
    }

    /**
     * While a task is running only the newest location is kept, so a burst of updates results in
     * at most one follow-up request.
     */
    public void onLocationUpdate(Location location)
    {
        if(task != null)
        {
            lastLocation = location;
        }else{
            startRequest(location);
        }
    }

    /**
     * Does nothing when no location is queued; a retry message that arrives after startRequest has
     * cleared lastLocation is therefore ignored.
     */
    public void retryLastLocation()
    {
        if(lastLocation != null)
        {
            startRequest(lastLocation);
        }
    }

    /**
     * Listener calls are made from the task's post-execute callback.
     */
    private void notifyResult(LoadResult result)
    {
        WeatherListener localListener = listener.get();
        if(localListener != null)
        {
            localListener.onResult(result);
        }
    }

    private void notifyFailure()
    {
        WeatherListener localListener = listener.get();
        if(localListener != null)
        {
            localListener.onFailure();
        }
    }


    /**
     * Callbacks run in this order: callOnPreExecute sets up the context and range and checks the
     * network, runInBackground does all the HTTP work and parsing, and onPostExecute or
     * onCancelled updates the outer state.
     */
    private class WeatherRequestTask extends AsyncTask<Location, Void, AirportCollection>
    {
        /**
         * rangeHours is the history length requested for stations without a previous reading;
         * location is set in runInBackground and read by the fetch methods and onPostExecute.
         */
        int rangeHours;
        Location location;
        Context context;

        /**
         * Maps ICAO code to the measure time of that airport's newest reading from the previous
         * collection, so later queries can ask only for hours not yet stored.
         */
        Map<String, Long> lastReadingTimes = new TreeMap<>();

        /**
         * Sets User-Agent header for HTTP connections.
         */
        private void setUserAgent(HttpURLConnection conn) {
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36");
        }

        @Override
        protected void callOnPreExecute() {
            super.callOnPreExecute();

            context = ARLabsApp.getAppContext();

            busy = true;

            // Paid users get 168 hours (one week) of history and others get 48.
            rangeHours = Settings.getInstance().getUserLevel().isPaidTier()? 168:48;

            AirportCollection prev_collection = com.selrovio.barometer.Status.getInstance().getAirportCollection();
            // Previous times are used only if the earlier collection covered at least this range;
            // otherwise a user whose range grew would never get the older hours.
            if(prev_collection != null &&
                    rangeHours <= prev_collection.mRangeHours)
            {
                for(AirportCollection.AirportWeatherData data : prev_collection.mAirportsWeatherData)
                {
                    WeatherData latestWeather = data.getLatestWeather();
                    if(latestWeather != null && latestWeather.mSource == WeatherData.Source.NOAA)
                    {
                        lastReadingTimes.put(data.mAirport.mICAO, latestWeather.mMeasureTime);
                    }
                }

                for(AirportCollection.AirportWeatherData other_data : prev_collection.mOtherAirportsWeatherData)
                {
                    WeatherData latestWeather = other_data.getLatestWeather();
                    if(latestWeather != null && latestWeather.mSource == WeatherData.Source.NOAA)
                    {
                        lastReadingTimes.put(other_data.mAirport.mICAO, latestWeather.mMeasureTime);
                    }
                }

            }

            // With no network the task is cancelled before it runs, and the failure is reported
            // without using the retry counter.
            if(!NetworkUtils.isNetworkConnected())
            {
                // Task Couldn't Perform it's job!
                busy = false;
                task = null;

                cancelTask(true);
                notifyFailure();
            }
        }

        /**
         * Returns a collection in every case, possibly with no weather data; onPostExecute treats
         * an empty one as a failure.
         */
        @Override
        protected AirportCollection runInBackground(Location... params) {
            AirportCollection collection = new AirportCollection();

            ARLabsApp.getInstance().logEvent("Log_Airport", "RequestNOAA");

            location = params[0];


            // In multiple-airport mode the search starts at the first radius of at least 45 km: 20
            // miles is 32187 m and is skipped, 50 miles is 80467 m, so the search begins at 50
            // miles.
            final int[] RADIUS_MILES = {20, 50, 100};
            // In multiple airports mode, radii below this distance (meters) are skipped.
            final float MAX_DISTANCE_METERS = 45000.f;


            int firstRadiusIndex = 0;

            boolean basedOnMechanism = Settings.getInstance().isMultipleAirports();
            if(basedOnMechanism)
            {
                while(firstRadiusIndex < RADIUS_MILES.length-1
                        && RADIUS_MILES[firstRadiusIndex] * 1609.344f < MAX_DISTANCE_METERS)
                {
                    firstRadiusIndex++;
                }
            }

            // Single-airport mode still collects every station it reaches, then trims the list
            // after the loop.
            final int MAX_AIRPORTS = basedOnMechanism? 3 : 1;

            collection.mRangeHours = Settings.getInstance().getUserLevel().isPaidTier()? 168:48;
            collection.mReadingTime = System.currentTimeMillis();
            collection.mMultipleAirports = basedOnMechanism;

            // ICAO codes already handled at a smaller radius, so a wider box does not fetch them
            // again.
            Map<String, AirportCollection.AirportData> airportsDone = new HashMap<>();
            // Stays at Float.MAX_VALUE until the first airport returns data, then becomes that
            // airport's distance plus 40 km.
            float maxDistance = Float.MAX_VALUE;
            boolean done = false;
            boolean connectionError = false;
            boolean stationsFound = false;

            // Radii grow until a stop condition is met, the task is cancelled or all three have
            // been tried.
            for(int i=firstRadiusIndex; (i < RADIUS_MILES.length) && !isTaskCancelled() && !done; i++)
            {
                final int radius = RADIUS_MILES[i];

                StationListResult stationList = fetchStationList(radius);

                // Sticky: one failed station list marks the whole search as a connection error,
                // even if a later radius succeeds.
                connectionError = connectionError || stationList == null || !stationList.success;

                if(stationList != null && stationList.success && !stationList.stations.isEmpty())
                {
                    // Sorted by distance in meters, so airports are fetched nearest first.
                    Map<Float, AirportCollection.AirportData> weightedStations = new TreeMap<>();

                    for(AirportCollection.AirportData airport : stationList.stations)
                    {
                        if(isTaskCancelled()) break;

                        if(!airportsDone.containsKey(airport.mICAO))
                        {
                            airport.updateDistance(location);

                            // put returns the airport already stored under the same distance; that
                            // one is moved 100 m further and inserted again, which can push out
                            // the next one. Example: two at 5000 m leave one at 5000 and the other
                            // at 5100.
                            AirportCollection.AirportData replaced = weightedStations.put(airport.mDistance, airport);

                            // move airports with equal distance slightly further away
                            while(replaced != null)
                            {
                                replaced.mDistance += 100.f;
                                replaced = weightedStations.put(replaced.mDistance, replaced);
                            }
                        }
                    }

                    boolean hasRecentData = false;

                    for(Map.Entry<Float, AirportCollection.AirportData> entry : weightedStations.entrySet())
                    {
                        AirportCollection.AirportData airport = entry.getValue();
                        // Because entries are sorted, the first airport past maxDistance ends the
                        // search for this radius and for all larger ones.
                        done = done || airport.mDistance > maxDistance;
                        if(done || isTaskCancelled()) break;

                        int onlineRange = collection.mRangeHours;
                        // Known airports ask only for the hours since their last stored reading,
                        // plus one. Example: a reading from 90 minutes ago gives 5400000 / 3600000
                        // = 1, so 2 hours.
                        Long last_reading_at = lastReadingTimes.get(airport.mICAO);
                        if(last_reading_at != null)
                        {
                            long timespan = System.currentTimeMillis() - last_reading_at;
                            onlineRange = (int)(timespan / (3600 * 1000))  + 1;
                        }

                        // Returns null when the request fails or no report has a usable pressure;
                        // such an airport is skipped but still marked as done.
                        AirportCollection.AirportWeatherData airportData = fetchAirportMetar(airport, onlineRange);

                        if(airportData != null)
                        {
                            airportData.mReadingTime = collection.mReadingTime;

                            collection.mAirportsWeatherData.add(airportData);

                            // Example: the first airport with data at 12 km sets the limit to 52
                            // km; later airports are accepted only up to that.
                            maxDistance = Math.min(maxDistance, airport.mDistance + 40000.f);

                            // hasRecentData becomes true once any airport reports a latest
                            // timestamp value under 7200000 ms; the search stops only when it is
                            // true and MAX_AIRPORTS airports have data.
                            hasRecentData = hasRecentData || airportData.getLatestTimestamp() < 2 * 3600 * 1000; // 2 hours
                            done = done || (collection.mAirportsWeatherData.size() >= MAX_AIRPORTS && hasRecentData);
                            if(done)
                            {
                                break;
                            }
                        }

                        airportsDone.put(airport.mICAO, airport);
                    }

                    stationsFound = true;

                    // Stops widening once the box radius in meters already exceeds maxDistance.
                    // Example: with a limit of 52 km, 20 miles (32187 m) continues and 50 miles
                    // (80467 m) stops.
                    done = done || (radius * 1609.344f > maxDistance);
                }else{
                    done = done || (radius * 1609.344f > maxDistance);
                }
            }

            // If no airport passes the two-hour test, the list is left as it is.
            if(!basedOnMechanism && collection.mAirportsWeatherData.size() >= 1)
            {
                // Single airport mode: keep only the first airport with data newer than 2 hours.
                for(int index=0;index<collection.mAirportsWeatherData.size(); index++)
                {
                    final long timespan = collection.mAirportsWeatherData.get(index).getLatestTimestamp();
                    if(timespan < 2 * 3600 * 1000) // 2 hours
                    {
                        final AirportCollection.AirportWeatherData nice_choice_airport = collection.mAirportsWeatherData.get(index);

                        collection.mAirportsWeatherData.clear();
                        collection.mAirportsWeatherData.add(nice_choice_airport);

                        break;
                    }
                }
            }

            // Logged whenever any station list failed, even if data was still collected.
            if(connectionError)
            {
                ARLabsApp.getInstance().logFailure("Log_Airport", "RequestNOAA");
            }

            // Returned directly when every station list succeeded and either data was found or no
            // boxes held stations; the backup runs only after a connection error or when stations
            // were found but none gave data.
            if(!connectionError && (!stationsFound || !collection.mAirportsWeatherData.isEmpty()))
            {
                return collection;
            }

            boolean useGeonameBackup = Settings.getInstance().isBackupGeonamesEnabled();

            // The backup is tried only on a first attempt (0) or after retries are used up (-1),
            // never on the one retry (1).
            if(useGeonameBackup && retryCount <= 0)
            {
                ARLabsApp.getInstance().logEvent("Log_Airport", "BackupRequest_Commercial");

                AirportCollection.AirportWeatherData airportData = fetchGeonamesWeather();

                if(airportData != null)
                {
                    airportData.mReadingTime = collection.mReadingTime;
                    collection.mAirportsWeatherData.add(airportData);
                }
            }

            return collection;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(AirportCollection result) {
            super.onPostExecute(result);

            // Cleared before the listener is called, so a listener may start a new request from
            // onResult.
            busy = false;
            task = null;

            if(result != null && result.hasAirports())
            {
                retryCount = 0;

                // a newer location arrived while this task was running
                if(lastLocation != null)
                {
                    // A queued location far enough away starts a new task before the listener sees
                    // this result; one closer than minMoveDistance stays queued.
                    float distance = location.distanceTo(lastLocation);
                    if(distance >= minMoveDistance)
                    {
                        retryLastLocation();
                    }
                }

                notifyResult(new LoadResult(result, location));
            }else{
                // Example: the first failure sets retryCount to 1 and retries this location after
                // 2000 ms; a second failure sets it to -1 and reports failure; later failures
                // report at once.
                if(retryCount >= 0)
                {
                    retryCount++;

                    if(retryCount < 2)
                    {
                        // A newer queued location takes priority over the one that just failed.
                        if(lastLocation == null) lastLocation = location;

                        handler.removeMessages(MSG_ID_RETRY);
                        handler.sendEmptyMessageDelayed(MSG_ID_RETRY, 2000);
                    }else{
                        ARLabsApp.getInstance().logFailureWithValue("Log_Airport", "Retry", 2L);

                        retryCount = -1;
                        notifyFailure();
                    }
                }else{
                    notifyFailure();
                }

            }

        }

        @Override
        protected void onCancelled(AirportCollection aVoid) {
            // After the offline branch, task is already null, so busy ends as false; if another
            // task was started meanwhile, busy stays true.
            busy = task == null? false : true;
        }

        /**
         * Turns a missing or unreadable number into an exception, which the parse methods catch,
         * so the whole observation is dropped.
         */
        private float readMandatoryFloat(Element node) throws Exception
        {
            float result = readFloat(node);
            if(Float.isNaN(result))
            {
                throw new Exception("Mandatory Element "
                        + (node == null? "unknown" : node.getTagName())
                        + " is missing");
            }
            return result;
        }

        /**
         * Returns NaN for a null node, empty text or text that Float.parseFloat rejects; only the
         * parse failure is reported to Crashlytics.
         */
        private float readFloat(Element node)
        {
            if(node != null)
            {
                String value = null;
                try{
                    value = node.getTextContent();
                    if(value != null && !value.isEmpty()) return Float.parseFloat(value);
                }catch (NumberFormatException ex)
                {
                    String logInfo = "Failed Parsing Element: " + node.getTagName() + ", Value is: " + (value == null? "NULL" : value);
                    FirebaseCrashlytics.getInstance().log(logInfo);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            return Float.NaN;
        }

        /**
         * getElementsByTagName searches all descendants, not only direct children, and the first
         * match in document order is returned; null when none exists.
         */
        private Element findChildElement(Element bod, String name)
        {
            if(bod == null) return null;

            NodeList temp = bod.getElementsByTagName(name);

            return (Element) (temp != null? temp.item(0) : null);
        }

        /**
         * Returns null on a non-200 response or an I/O error, and a result whose success is false
         * when the body does not parse; runInBackground counts both as a connection error.
         */
        private StationListResult fetchStationList(int radius)
        {
            StationListResult result = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Calculate bounding box
            BoundingBox bbox = boundingBoxAround(location, radius);

            String query_fmt = context.getResources().getString(R.string.WeatherBugLightningRequest);
            // A null Locale disables localized formatting, so coordinates always use a '.' decimal
            // separator in the URL.
            String query = String.format((Locale) null, query_fmt,
                    bbox.minLat, bbox.minLon,
                    bbox.maxLat, bbox.maxLon);

            if(Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d("AirportWebService", "Quering NOAA: " + query);

            try {
                URL url = new URL(query);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                setUserAgent(urlConnection);
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                result = parseStationJson(reader);

            } catch (IOException e) {

                e.printStackTrace();

                if (urlConnection != null) logErrorStream(urlConnection.getErrorStream());

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        /**
         * range is the number of hours of history to request for the station; I/O errors are
         * logged and give null.
         */
        private AirportCollection.AirportWeatherData fetchAirportMetar(AirportCollection.AirportData airport, int range)
        {
            final String query_fmt = context.getResources().getString(R.string.NoaaRequest);
            final String query = String.format((Locale) null, query_fmt, airport.mICAO, range);

            if(Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d("AirportWebService", "Quering NOAA: " + query);

            AirportCollection.AirportWeatherData result = null;

            InputStream in = null;
            HttpURLConnection urlConnection = null;

            try{

                // Open a stream from the URL
                final URL url = new URL(query);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Caching is turned off so a repeated request returns current reports.
                urlConnection.setUseCaches(false);
                setUserAgent(urlConnection);
                in = new BufferedInputStream(urlConnection.getInputStream());

                result = parseMetarXml(airport, in);

            }catch (IOException e)
            {
                e.printStackTrace();
                if(urlConnection != null) logErrorStream(urlConnection.getErrorStream());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        /**
         * Backup lookup by the task's location; it returns at most one observation, tagged as
         * GEONAMES.
         */
        private AirportCollection.AirportWeatherData fetchGeonamesWeather()
        {
            AirportCollection.AirportWeatherData result = null;

            InputStream in = null;
            HttpURLConnection urlConnection = null;

            final String query_fmt = context.getResources().getString(R.string.GeonamesRequest);
            // Key index 2 of ApiKeys is sent as the user name parameter of the query.
            final String userName = ApiKeys.getInstance().getKey(2);
            final String query = String.format((Locale) null, query_fmt, location.getLatitude(), location.getLongitude(), userName);

            if(Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d("AirportWebService", "Quering Geonames: " + query);

            try{
                final URL url = new URL(query);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                in = new BufferedInputStream(urlConnection.getInputStream());
                result = parseGeonamesXml(in);

            }catch (IOException e)
            {
                e.printStackTrace();

                if(urlConnection != null) logErrorStream(urlConnection.getErrorStream());
            }finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        /**
         * Logs the HTTP error body if there is one; failures while reading it are ignored so the
         * caller's cleanup still runs.
         */
        private void logErrorStream(InputStream errorSream)
        {
            if(errorSream == null)
            {
                Log.e("AirportWebService", "HttpURLConnection failed with NO ErrorStream");
                return;
            }

            try{
                String errorText = NetworkUtils.readStream(errorSream);
                Log.e("AirportWebService", "HttpURLConnection failed with ErrorStream: " + errorText);
            }catch (Exception ignored)
            {}
        }


        /**
         * Reads the whole body as one JSON array; any parse error leaves success false and
         * discards stations added so far by the caller's logic.
         */
        private StationListResult parseStationJson(BufferedReader reader)
        {
            StationListResult result = new StationListResult();
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                JSONArray stationsArray = new JSONArray(sb.toString());

                for (int i = 0; i < stationsArray.length(); i++) {
                    JSONObject station = stationsArray.getJSONObject(i);

                    boolean isMetar = false;

                    // A station counts only if one of its site types is exactly "METAR"; a missing
                    // array means it is skipped.
                    JSONArray siteTypeArray = station.optJSONArray("siteType");
                    if(siteTypeArray != null)
                    {
                        for (int j = 0; j < siteTypeArray.length(); j++) {
                            String siteType = siteTypeArray.optString(j);
                            if("METAR".equals(siteType))
                            {
                                isMetar = true;
                                break;
                            }
                        }
                    }

                    // Stations without an ICAO id are skipped; a missing lat or lon throws and
                    // fails the whole list.
                    if(station.has("icaoId") && isMetar)
                    {
                        final String icao = station.getString("icaoId");
                        final String name = station.optString("site", icao);
                        final float lat = (float) station.getDouble("lat");
                        final float lon = (float) station.getDouble("lon");
                        // Elevation is optional and stays NaN when absent.
                        final float elev = (float) station.optDouble("elev", Double.NaN);

                        result.stations.add(new AirportCollection.AirportData(icao, name, lat, lon, elev));
                    }
                }

                result.success = true;
            } catch (Exception e) {
                e.printStackTrace();
                result.success = false;
            }

            return result;
        }

        /**
         * Reads pressures from a raw report text, returning -1 for any value not present.
         */
        private PressureReading parsePressure(String text)
        {
            // Sea Level
            float slp = -1.f;
            Matcher matcher = seaLevelPressurePattern.matcher(text);
            if (matcher.find()) {
                slp = Float.parseFloat(matcher.group(1));
                final float threshold = 500.f;
                // The three SLP digits are tenths of hPa without the leading digits. Example:
                // SLP132 gives 13.2 + 1000 = 1013.2, and SLP985 gives 98.5 + 900 = 998.5.
                slp = (slp * 0.1f) + (slp >= threshold ? 900.0f : 1000.f);
            }

            // QNH and ALTIMETER
            float qnh = -1.f;
            Matcher m1 = qnhPattern.matcher(text);
            if(m1.find())
            {
                // A Q group is already whole hPa, so Q1013 gives 1013; the altimeter group is read
                // only when there is no Q group.
                qnh = Float.parseFloat(m1.group(1));
            }else{
                Matcher m2 = altimeterPattern.matcher(text);
                // Example: A2992 gives 2992 * 33.86389 * 0.01, about 1013.2 hPa.
                if(m2.find())
                {
                    // hundredths of inHg to hPa
                    qnh = Float.parseFloat(m2.group(1)) * 33.86389f * 0.01f;
                }
            }

            return new PressureReading(qnh, slp);
        }

        /**
         * The stream is copied into memory first, so a read error reaches the caller as
         * IOException, while any XML or field error is caught here and gives null.
         */
        AirportCollection.AirportWeatherData parseGeonamesXml(InputStream in) throws IOException
        {
            AirportCollection.AirportWeatherData result = null;

            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int nRead;
            while ((nRead = in.read(data)) != -1) {
                responseBody.write(data, 0, nRead);
            }

            InputStream iss = new ByteArrayInputStream(responseBody.toByteArray());

            try{
                final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                final DocumentBuilder db = dbFactory.newDocumentBuilder();
                final Document doc = db.parse(iss);
                final NodeList observations = doc.getElementsByTagName("observation");

                final int total = observations.getLength();
                // Only the first observation element is used.
                if(total > 0)
                {
                    final Element latestWeather = (Element) observations.item(0);

                    Node ICAO = findChildElement(latestWeather, ("ICAO"));
                    Node metar = findChildElement(latestWeather, ("observation"));
                    Node name = findChildElement(latestWeather, ("stationName"));
                    Element airportLatitude = findChildElement(latestWeather, ("lat"));
                    Element airportLongitude = findChildElement(latestWeather, ("lng"));
                    Element elevation = findChildElement(latestWeather, ("elevation"));

                    Node time = findChildElement(latestWeather, ("observationTime"));
                    Element temperature = findChildElement(latestWeather, ("temperature"));
                    Element dewPoint = findChildElement(latestWeather, ("dewPoint"));
                    Element windDirection = findChildElement(latestWeather, ("windDirection"));
                    Element windSpeed = findChildElement(latestWeather, ("windSpeed"));


                    // Station id, position, report text and time are required; the name falls back
                    // to the ICAO code and elevation may be NaN.
                    if(ICAO != null && airportLatitude != null && airportLongitude != null
                            && metar != null && time != null)
                    {
                        final String icao_i = ICAO.getTextContent();
                        final String name_i = name != null? name.getTextContent() : icao_i;
                        final float latitude_i = readMandatoryFloat(airportLatitude);
                        final float longitude_i = readMandatoryFloat(airportLongitude);
                        final float altitude_i = readFloat(elevation);

                        final AirportCollection.AirportData airport = new AirportCollection.AirportData(
                                icao_i, name_i, latitude_i, longitude_i, altitude_i);
                        airport.updateDistance(this.location);

                        // The time has no zone, so a zero offset is appended and the Z pattern
                        // reads it as UTC.
                        final String readingTime = time.getTextContent()+"+00:00";
                        final Date txt =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse(readingTime);

                        final float temp_i = readFloat(temperature);
                        final float dew_i = readFloat(dewPoint);

                        // Relative humidity as a fraction by the Magnus approximation, or -1 with
                        // no dew point. Example: 20 °C with dew point 10 °C gives exp(0.6972 -
                        // 1.3403), about 0.53.
                        final float humidity = Float.isNaN(dew_i)? -1.f
                                : (float) Math.exp((17.27f*dew_i)/(237.7f+dew_i) - (17.27f*temp_i)/(237.7f+temp_i));

                        // Holds kelvin: a reading of 15 gives 288.15; a NaN temperature stays NaN.
                        final float celTemp = (float) (temp_i + 273.15);
                        // A missing direction stays NaN, since NaN % 360 is NaN.
                        final float windDir = readFloat(windDirection) % 360.f;
                        final float windspeed = readFloat(windSpeed);

                        final PressureReading pressure = parsePressure(metar.getTextContent());

                        final float qnh = pressure.qnh;
                        final float slp = pressure.slp;

                        // An observation without a parsable Q or A group is dropped and the method
                        // returns null.
                        if(qnh > 0)
                        {
                            result = new AirportCollection.AirportWeatherData();

                            result.setAirport(airport);
                            result.mWeatherData = new ArrayList<>(observations.getLength());

                            WeatherData weather = new WeatherData(txt.getTime(), qnh, slp, celTemp, humidity, windDir, windspeed, WeatherData.Source.GEONAMES);
                            weather.computeSeaLevelPressure(airport);
                            result.mWeatherData.add(weather);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }


        /**
         * Collects every METAR element that has a time and a positive pressure into one list
         * ordered by measure time; null if none qualifies.
         */
        AirportCollection.AirportWeatherData parseMetarXml(AirportCollection.AirportData airport, InputStream in) throws IOException
        {
            AirportCollection.AirportWeatherData result = null;

            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int nRead;
            while ((nRead = in.read(data)) != -1) {
                responseBody.write(data, 0, nRead);
            }

            InputStream iss = new ByteArrayInputStream(responseBody.toByteArray());

            try{
                final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                final DocumentBuilder db = dbFactory.newDocumentBuilder();
                final Document doc = db.parse(iss);
                // Each METAR element is one report; more than one report may share the same
                // station list.
                final NodeList observations = doc.getElementsByTagName("METAR");

                long last_time = 0;
                final int total = observations.getLength();
                for(int i=0; i < total; i++)
                {
                    final Element latestWeather = (Element) observations.item(i);

                    Node time = findChildElement(latestWeather, ("observation_time"));
                    Element temperature = findChildElement(latestWeather, ("temp_c"));
                    Element dewPoint = findChildElement(latestWeather, ("dewpoint_c"));
                    Element altimiter_inch = findChildElement(latestWeather, ("altim_in_hg"));
                    Element windDirection = findChildElement(latestWeather, ("wind_dir_degrees"));
                    Element windSpeed = findChildElement(latestWeather, ("wind_speed_kt"));


                    // Reports without an observation time are skipped entirely.
                    if(time != null)
                    {
                        // A trailing Z is rewritten as +00:00 so the Z pattern letter parses it as
                        // UTC; the format requires milliseconds.
                        final String readingTime = time.getTextContent().replace("Z", "+00:00");
                        final Date txt =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(readingTime);

                        final float temp_i = readFloat(temperature);
                        final float dew_i = readFloat(dewPoint);

                        final float humidity = Float.isNaN(dew_i)? -1.f
                                : (float) Math.exp((17.27f*dew_i)/(237.7f+dew_i) - (17.27f*temp_i)/(237.7f+temp_i));

                        final float celTemp = (float) (temp_i + 273.15);
                        final float windDir = readFloat(windDirection) % 360.f;
                        final float windspeed = readFloat(windSpeed);

                        float qnh = -1.f;
                        float slp = -1.f;
                        // The raw report text, when present, is the first source for both
                        // pressures; the sea level value can only come from it.
                        final Node rawText = findChildElement(latestWeather, ("raw_text"));
                        if(rawText != null)
                        {
                            final PressureReading pressure = parsePressure(rawText.getTextContent());
                            qnh = pressure.qnh;
                            slp = pressure.slp;
                        }

                        // fall back to the altimeter setting in inHg
                        if(qnh < 0 && altimiter_inch != null)
                        {
                            // Example: 29.92 inHg gives about 1013.3 hPa; a NaN reading stays NaN
                            // and fails the check below.
                            qnh = readFloat(altimiter_inch) * 33.8667f;
                        }

                        // The result object is created lazily, so a response with no usable report
                        // returns null instead of an empty airport.
                        if(qnh > 0)
                        {
                            if(result == null)
                            {
                                result = new AirportCollection.AirportWeatherData();

                                result.setAirport(airport);
                                result.mWeatherData = new ArrayList<>(observations.getLength());
                            }


                            long time_in_mills = txt.getTime();
                            WeatherData weather = new WeatherData(time_in_mills, qnh, slp, celTemp, humidity, windDir, windspeed, WeatherData.Source.NOAA);
                            weather.computeSeaLevelPressure(airport);

                            // just ensures order is kept
                            if(last_time < time_in_mills)
                            {
                                result.mWeatherData.add(weather);
                                last_time = time_in_mills;
                            }else{
                                // An older or equal time is inserted before the first stored
                                // reading that is not older. Example: stored 10:00 and 11:00, a
                                // new 10:30 goes at index 1.
                                int jdx = 0;
                                while (jdx < result.mWeatherData.size() && result.mWeatherData.get(jdx).mMeasureTime < time_in_mills)
                                    jdx++;

                                result.mWeatherData.add(jdx, weather);
                            }

                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

    }

    /**
     * success is false until the JSON has been parsed completely; stations may hold entries even
     * when success is false.
     */
    private static class StationListResult
    {
        boolean success = false;
        ArrayList<AirportCollection.AirportData> stations = new ArrayList<>();
    }

    /**
     * Uses 69 miles per degree of latitude and 69·cos(latitude) miles per degree of longitude.
     * Example: at latitude 60 and 50 miles, latitude spans ±0.725° and longitude ±50/34.5 =
     * ±1.449°.
     */
    private static BoundingBox boundingBoxAround(Location location, int radiusMiles)
    {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final double d = radiusMiles;
        final double n = 69.0;
        final double latMin = latitude - d / n;
        final double latMax = latitude + d / n;
        final double abscisseDelta = n * Math.cos(Math.toRadians(latitude));
        // Near a pole a longitude degree is almost zero miles wide, so the box spans all
        // longitudes instead of dividing by a tiny value.
        if (abscisseDelta <= 0.001) return new BoundingBox(latMin, latMax,
                -180, +180);
        // Longitude is clamped to ±180; a box that crosses the antimeridian is cut off there
        // rather than wrapped.
        final double lonMin = Math.max(-180., longitude - d / abscisseDelta);
        final double lonMax = Math.min(+180., longitude + d / abscisseDelta);
        return new BoundingBox(latMin, latMax, lonMin, lonMax);
    }

}
