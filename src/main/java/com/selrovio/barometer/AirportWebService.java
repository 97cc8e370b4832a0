/*
 * Looks up recent air pressure readings from airport weather stations near a device location and
 * hands the best match to a listener. A location enters through onLocationChanged or fetchWeather,
 * which starts a WeatherFetchTask. On a background thread, that task asks a nearest-stations
 * service for METAR sites within growing radii, downloads each station's reports nearest first,
 * and falls back to a single nearest observation from another service. On the UI thread,
 * deliverResult then either notifies the listener or schedules a retry through RetryHandler. The
 * outer fields mFetchTask, mFetching, mPendingLocation and mRetryCount form the state shared
 * between those callbacks.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.selrovio.barometerfree.R;
import com.selrovio.utils.Connectivity;
import com.selrovio.utils.TaskExecutor;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rules for mRetryCount: it is 0 after a success, counts failed attempts up to 2, and is set to -1
 * once retries are used up. At -1, later failures notify the listener at once without retrying,
 * until a success resets it to 0.
 */
public class AirportWebService
{
    // private async task for fetching weather data
    private WeatherFetchTask mFetchTask = null;

    // keeps track of fetching state
    private boolean mFetching = false;

    // number of retries used for the pending location
    private int mRetryCount = 0;

    // minimum movement requred since last successful weather read
    private float mMinMoveDistance = 0.0f;

    // last location update received (queued up)
    private Location mPendingLocation = null;

    /**
     * Result of one nearest-stations query. success stays false unless the XML had a response root
     * and parsed without error. success with an empty list means the service answered but listed
     * no METAR sites.
     */
    static private class StationList {
        boolean success = false;
        ArrayList<AirportData> stations = new ArrayList<AirportData>();
    }

    /**
     * Serializable station description. mDistance is -1 until computeDistance runs with a
     * location.
     */
    public static class AirportData implements Serializable {
        public String mICAO;
        public String mFullname;
        public float mLatitude;
        public float mLongitude;
        public float mElevation;
        public float mDistance; // not computed by NOAA

        /**
         * A NaN elevation marks the height as unknown.
         */
        AirportData() {
            mICAO = "";
            mFullname = "";
            mElevation = Float.NaN;
            mDistance = -1.0f;
        }

        AirportData(String icao, String fullname, float lat, float lon, float elevation) {
            mICAO = icao;
            mFullname = fullname;
            mLatitude = lat;
            mLongitude = lon;
            mElevation = elevation;
            mDistance = -1.0f;
        }

        /**
         * Stores the distance in meters from this station to loc, widened by the fix's accuracy. A
         * null loc resets mDistance to the -1 "not computed" value.
         */
        void computeDistance(Location loc) {
            if (loc != null) {
                float[] diff = new float[1];
                // distanceBetween writes the distance in meters into diff[0].
                Location.distanceBetween(mLatitude, mLongitude, loc.getLatitude(),
                        loc.getLongitude(), diff);
                mDistance = diff[0];
                // The accuracy radius is added, so the value is an upper bound: 5000 m with a 30 m
                // accuracy gives 5030 m.
                if (loc.hasAccuracy())
                    mDistance += loc.getAccuracy();
            }
            else {
                mDistance = -1.0f;
            }
        }
    }

    /**
     * Weather readings for one station. mWeatherData is kept in ascending time order, so its last
     * entry is the newest. mReadingTime is the wall-clock time of the download, not of the
     * observation.
     */
    public static class AirportWeatherData implements Serializable {
        public AirportData mAirport = null;
        public ArrayList<WeatherData> mWeatherData;
        public long mReadingTime;

        AirportWeatherData() {
        }

        /**
         * Milliseconds since mReadingTime, measured against the current wall clock.
         */
        public long getAge() {
            return System.currentTimeMillis() - mReadingTime;
        }

        public void setAirport(AirportData mAirport) {
            this.mAirport = mAirport;
        }

        /**
         * Folds a new download into this object. A different station replaces the history. The
         * same station keeps the older readings from the last 24 hours that come before the new
         * data's first timestamp. Inputs with no airport or no readings are ignored.
         */
        public void merge(AirportWeatherData other) {
            // both must have valid airport data, and other must have valid weather data
            if (other.mAirport == null || other.mWeatherData.isEmpty())
                return; // ignore this measurement completely

            // Exact string equality of the ICAO codes. This object must already have an airport
            // for the comparison to work.
            boolean update_same_airport =
                    (mAirport.mICAO.compareTo(other.mAirport.mICAO) == 0);

            // Reading time and airport always come from the newer data, whichever merge branch
            // runs.
            mReadingTime = other.mReadingTime;
            mAirport = other.mAirport;

            try {
                if (!update_same_airport) {
                    mWeatherData = other.mWeatherData;      // completely replace the old data
                }
                else {
                    // consider only last 24 hours
                    long min_time = System.currentTimeMillis() - (1000L*60L*60L*24L);
                    // first time stamp in new data
                    long first_time = other.mWeatherData.get(0).mMeasureTime.getTime();

                    // simple merging of new and old data with same airport
                    // identify range of the data to be copied from this
                    int this_size = mWeatherData.size();
                    // this_from becomes the index of the first old reading inside the 24-hour
                    // window. Example with old readings at -30h, -20h, -10h and -1h: the first is
                    // too old, so the scan starts at the end (4) and walks back to 1.
                    int this_from = 0;
                    if (this_size <= 0 || mWeatherData.get(0).mMeasureTime.getTime() < min_time) {
                        this_from = this_size;
                    }
                    // This backward walk depends on the list being sorted. It stops at the first
                    // reading older than min_time.
                    while (this_from > 0) {
                        if (mWeatherData.get(this_from-1).mMeasureTime.getTime() >= min_time)
                            this_from--;
                        else
                            break;
                    }
                    // this_to is the first old reading at or after the new data's start.
                    // Continuing the example, with new data starting at -5h: -20h and -10h are
                    // earlier, so this_to stops at 3 and indices 1..2 are kept.
                    int this_to = this_from;
                    while (this_to < this_size) {
                        if (mWeatherData.get(this_to).mMeasureTime.getTime() < first_time)
                            this_to++;
                        else
                            break;
                    }
                    // Either nothing old lies in the window, or all of it overlaps the new data,
                    // so there is nothing to keep.
                    if (this_to <= this_from) {
                        // no merge data
                        mWeatherData = other.mWeatherData;      // completely replace the old data
                    }
                    else {
                        // The retained slice is prepended to the other object's own list. That
                        // list is changed in place and is now shared by both objects.
                        ArrayList<WeatherData> src_list = mWeatherData;
                        ArrayList<WeatherData> dst_list = other.mWeatherData;
                        dst_list.addAll(0, src_list.subList(this_from, this_to));
                        mWeatherData = dst_list;
                    }
                }
            } catch (Exception e) {
                // On any failure, such as a null list or a missing measure time, the merge falls
                // back to taking the new readings as they are.
                e.printStackTrace();
                FirebaseCrash.report(e);
                mWeatherData = other.mWeatherData;      // completely replace the old data
            }
        }

        /**
         * Returns the last element, which is the newest because the lists are sorted. Returns null
         * when there are no readings.
         */
        WeatherData getLatestWeather() {
            return mWeatherData.isEmpty() ? null : mWeatherData.get(mWeatherData.size()-1);
        }
    }

    /**
     * Pairs the chosen station's weather with the location the search was run for. That location
     * can differ from a newer location queued while the fetch was running.
     */
    public static class WeatherResult {
        AirportWeatherData weather = null;
        Location location = null;

        WeatherResult(AirportWeatherData data, Location loc) {
            weather = data;
            location = loc;
        }
    }

    // regex patterns used to parse the weather data for pressure
    private Pattern slpPattern = null;
    private Pattern qnhPattern = null;
    private Pattern altimeterPattern = null;

    // listener notified of the results
    private WeakReference<WeatherListener> listenerRef = new WeakReference<>(null);

    /**
     * Each pattern captures the digits after a space-prefixed token in the raw METAR text, for
     * example "SLP132" gives "132" and "Q1013" gives "1013". The reluctant {3}? and {4}? still
     * match exactly that many digits.
     */
    AirportWebService() {
        // initialize the regex patterns
        slpPattern = Pattern.compile(".* SLP([0123456789]{3}?).*");
        qnhPattern = Pattern.compile(".* Q([0123456789]{4}?).*");
        altimeterPattern = Pattern.compile(".* A([0123456789]{4}?).*");
    }

    /**
     * Callbacks come from deliverResult, or from onPreExecute when offline, both on the task's
     * UI-side callbacks.
     */
    public interface WeatherListener {
        // weather download succeeded and this is the result
        public void onWeatherReceived(WeatherResult newData);
        // weather downloading failed
        public void onWeatherFailed();
    }

    /**
     * The listener is held weakly, so the result is dropped silently if the listener has been
     * garbage-collected.
     */
    private void notifyResult(WeatherResult result)
    {
        WeatherListener listener = listenerRef.get();
        if (listener != null) {
            listener.onWeatherReceived(result);
        }
    }

    private void notifyFailure()
    {
        WeatherListener listener = listenerRef.get();
        if (listener != null) {
            listener.onWeatherFailed();
        }
    }

    // handler for retrying the process after a few seconds
    private Handler mRetryHandler = new RetryHandler(this);

    /**
     * Holds the service weakly, so a delayed retry message cannot keep the service alive. The
     * handler is bound to the looper of the thread that creates the service.
     */
    private static class RetryHandler extends Handler {
        WeakReference<AirportWebService> serviceRef;

        RetryHandler(AirportWebService service)
        {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 3001 is the only message code used. deliverResult posts it and fetchWeather
                // removes it.
                case 3001:
                    AirportWebService service = serviceRef.get();
                    if (service != null)
                        service.retryLastLocation();
            }
        }
    }

    /**
     * Re-runs the search for the queued location. Does nothing when no location is queued.
     */
    public void retryLastLocation() {
        if (mPendingLocation != null)
            fetchWeather(mPendingLocation);
    }

    /**
     * Meters the device must move, during a fetch, for a queued location to trigger a new search
     * once the current one succeeds.
     */
    public void setMinMoveDistance(float minMoveDistance) {
        mMinMoveDistance = minMoveDistance;
    }

    /**
     * Starts a search only when idle with nothing queued. Otherwise the location replaces any
     * queued one, so only the newest is kept, including while a retry is waiting.
     */
    public void onLocationChanged(Location loc) {
        if (mPendingLocation == null && mFetchTask == null) {
            fetchWeather(loc);
        }
        else {
            mPendingLocation = loc;
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold its own strong reference to the
     * listener.
     */
    public void setListener(WeatherListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Starts a new search for loc at once. Any scheduled retry is removed first so the same
     * location is not fetched twice. A task that is already running is not cancelled.
     */
    public void fetchWeather(Location loc) {
        // cancel pending retries, if any
        mRetryHandler.removeMessages(3001);
        // Clearing the queue here is what lets deliverResult tell whether a newer location arrived
        // during this fetch.
        mPendingLocation = null;

        // kick off the fetch task
        mFetchTask = new WeatherFetchTask();
        mFetching = true;
        // The location travels as the task's single varargs parameter and is read back as locs[0]
        // in searchWeather.
        TaskExecutor.execute(mFetchTask, new Location[]{loc});
    }

    /**
     * True from fetchWeather until the task delivers its result or is cancelled while offline.
     */
    public boolean isFetching() {
        return mFetching;
    }

    /**
     * Inner task that reads and writes the outer service's fields. Its location and context fields
     * are filled in searchWeather and onPreExecute before the network helpers use them.
     */
    private class WeatherFetchTask
            extends AsyncTask<Location, Void, ArrayList<AirportWeatherData>>
    {
        Location location;
        Context context;

        /**
         * Returns null on an I/O error, or when the response holds no usable observation.
         */
        private AirportWeatherData fetchGeonamesWeather() {
            AirportWeatherData data = null;
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;

            // Passing a null Locale turns off localization, so the coordinates are formatted with
            // a '.' decimal point.
            String url = String.format((java.util.Locale)null,
                    context.getResources().getString(R.string.airport_geonames_metar_nearest_url),
                    location.getLatitude(), location.getLongitude());

            try {
                java.net.URL requestUrl = new java.net.URL(url);
                urlConnection = (HttpURLConnection)requestUrl.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream());
                data = parseGeonamesWeather(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // The stream is closed before disconnecting. A close failure is ignored so that
                // disconnect still runs.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) { }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return data;
        }

        /**
         * Downloads and parses the METAR reports for one station code. Returns null on an I/O
         * error or when no report had a pressure value.
         */
        private AirportWeatherData fetchNoaaWeather(String airport_icao) {
            AirportWeatherData data = null;
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;

            String url = String.format((java.util.Locale)null,
                    context.getResources().getString(R.string.airport_noaa_metar_url),
                    airport_icao, 24L);

            try {
                java.net.URL requestUrl = new java.net.URL(url);
                urlConnection = (HttpURLConnection)requestUrl.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream());
                data = parseNoaaMetar(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) { }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return data;
        }

        /**
         * The radius is passed in miles. Longitude comes before latitude in the format arguments,
         * matching the resource's placeholders. Returns null only when the request itself fails.
         */
        private StationList fetchNearbyStations(int max_distance_miles)
        {
            StationList station = null;
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;

            String url = String.format((java.util.Locale)null,
                    context.getResources().getString(R.string.airport_noaa_nearest_url),
                    max_distance_miles, location.getLongitude(), location.getLatitude());

            try {
                java.net.URL requestUrl = new java.net.URL(url);
                urlConnection = (HttpURLConnection)requestUrl.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream());
                station = parseStations(in);
            } catch (IOException e) {
                e.printStackTrace();
                if (station != null)
                    station.success = false;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) { }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return station;
        }

        /**
         * Returns the first descendant with the tag, in document order, not only a direct child.
         * Returns null when el is null or nothing matches.
         */
        private Element firstChildByTag(Element el, String tag) {
            Element child = null;
            if (el != null) {
                NodeList list = el.getElementsByTagName(tag);
                if (list != null)
                    child = (Element)list.item(0);
            }
            return child;
        }

        /**
         * Reads the whole response into memory and parses it as DOM. I/O errors while reading
         * propagate to the caller, while XML or number errors are caught and mark the list
         * unsuccessful.
         */
        private StationList parseStations(InputStream in)
                throws IOException
        {
            StationList stationList = new StationList();

            // Copies the stream in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            int len;
            while ((len = in.read(buffer)) != -1)
                byteOut.write(buffer, 0, len);

            // parse xml
            try {
                // create the xml parser
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(byteOut.toByteArray()));

                Element rootEl = null;
                // Without a response root, success stays false and the list stays empty.
                NodeList nl = doc.getElementsByTagName("response");
                if (nl != null && nl.getLength() > 0)
                    rootEl = (Element)nl.item(0);
                if (rootEl != null) {
                    Element dataEl = firstChildByTag(rootEl, "data");
                    // A missing data element causes an exception here, which the catch turns into
                    // success = false.
                    NodeList stationsElList = dataEl.getElementsByTagName("Station");
                    for (int si = 0; si < stationsElList.getLength(); si++) {
                        boolean isMetar = false;
                        Element stationEl = (Element)stationsElList.item(si);
                        Element siteTypeEl = firstChildByTag(stationEl, "site_type");
                        // Only stations whose site_type contains a METAR element are kept. Others,
                        // or stations with no site_type, are skipped.
                        if (firstChildByTag(siteTypeEl, "METAR") != null)
                            isMetar = true;

                        if (isMetar) {
                            Element sidEl = firstChildByTag(stationEl, "station_id");
                            Element snameEl = firstChildByTag(stationEl, "site");
                            Element latEl = firstChildByTag(stationEl, "latitude");
                            Element lonEl = firstChildByTag(stationEl, "longitude");
                            Element elEl = firstChildByTag(stationEl, "elevation_m");
                            // A code, latitude and longitude are required. A missing site name
                            // falls back to the code, and a missing elevation stays NaN.
                            if (sidEl != null && latEl != null && lonEl != null) {
                                String sid = sidEl.getTextContent();
                                String sname = sid;
                                if (snameEl != null)
                                    sname = snameEl.getTextContent();
                                float lat = Float.parseFloat(latEl.getTextContent());
                                float lon = Float.parseFloat(lonEl.getTextContent());
                                float elevation = Float.NaN;
                                if (elEl != null)
                                    elevation = Float.parseFloat(elEl.getTextContent());
                                AirportData aport = new AirportData(sid, sname, lat, lon, elevation);
                                stationList.stations.add(aport);
                            }
                        }
                    }
                    // Set even when no station qualified, so callers must check the list as well
                    // as the flag.
                    stationList.success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stationList.success = false;
            }

            return stationList;
        }

        /**
         * Builds a time-sorted reading list from every METAR element. Only reports with an
         * observation time and some pressure value are kept. Returns null if none qualify.
         */
        AirportWeatherData parseNoaaMetar(InputStream in)
                throws IOException
        {
            AirportWeatherData weatherData = null;

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            int len;
            while ((len = in.read(buffer)) != -1)
                byteOut.write(buffer, 0, len);

            // parse xml
            try {
                // create the xml parser
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(byteOut.toByteArray()));

                // check all METAR reports
                long previousTs = 0L;
                // Holds the largest timestamp appended so far, so reports arriving out of order
                // can be placed in sorted position.
                NodeList nl = doc.getElementsByTagName("METAR");
                for (int si = 0; si < nl.getLength(); si++) {
                    Element rootEl = (Element)nl.item(si);
                    Element obsTimeEl = firstChildByTag(rootEl, "observation_time");
                    Element tempCEl = firstChildByTag(rootEl, "temp_c");
                    Element dewPointCEl = firstChildByTag(rootEl, "dewpoint_c");
                    Element altimeterEl = firstChildByTag(rootEl, "altim_in_hg");

                    // Reports without an observation time are skipped entirely.
                    if (obsTimeEl != null) {
                        float pressure = -1.0f;
                        float temp_k = -1.0f;
                        float humidity = -1.0f;

                        // time stamp in UTC
                        String tstr = obsTimeEl.getTextContent();
                        // A trailing Z is rewritten as an explicit zero offset so the zone-aware
                        // pattern reads the time as UTC. A parse error ends the whole loop in the
                        // catch below.
                        tstr = tstr.replace("Z", "+00:00");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date date = sdf.parse(tstr);

                        if (tempCEl != null) {
                            float temp_c = Float.parseFloat(tempCEl.getTextContent());
                            if (dewPointCEl != null) {
                                float dwpc = Float.parseFloat(dewPointCEl.getTextContent());
                                float Td = dwpc;
                                float T = temp_c;
                                // Relative humidity as a 0..1 fraction, from the Magnus-style
                                // ratio of dew-point to air-temperature vapor pressure. For T=20
                                // and Td=10: exp(0.6972 - 1.3403) ≈ 0.53. It stays -1 when there
                                // is no dew point.
                                humidity = (float)Math.exp(((17.27f*Td) / (237.7f+Td)) - ((17.27f*T) / (237.7f+T)));
                            }
                            // Stays -1 when the report has no temperature.
                            temp_k = (float)(temp_c + 273.15);
                        }

                        Element rawTextEl = firstChildByTag(rootEl, "raw_text");
                        if (rawTextEl != null) {
                            String raw_text = rawTextEl.getTextContent();
                            // try to read slp
                            Matcher m = slpPattern.matcher(raw_text);
                            if (m.find()) {
                                float slp = Float.parseFloat(m.group(1));
                                // SLP gives only tenths of hPa without the leading digits: "132"
                                // gives 1000 + 13.2 = 1013.2, and "982" gives 900 + 98.2 = 998.2.
                                if (slp < 500.f)
                                    pressure = 1000.f + 0.1f*slp;
                                else
                                    pressure = 900.f + 0.1f*slp;
                            }
                            else {
                                // try to read qnh
                                m = qnhPattern.matcher(raw_text);
                                if (m.find()) {
                                    // The Q group is already a whole value in hPa.
                                    pressure = Float.parseFloat(m.group(1));
                                } else {
                                    // try to read the altimeter value
                                    m = altimeterPattern.matcher(raw_text);
                                    if (m.find()) {
                                        float alt_inhg = Float.parseFloat(m.group(1));
                                        // The A group is in hundredths of inHg: A2992 gives 29.92
                                        // × 33.86389 ≈ 1013.2 hPa.
                                        pressure = alt_inhg *33.86389f*0.01f;
                                    }
                                }
                            }
                        }
                        // The structured field is in inHg, so it is scaled by about 33.87 hPa per
                        // inHg without the 0.01 factor.
                        if (pressure < 0.0f && altimeterEl != null) {
                            // read altimeter value instead
                            float alt_inhg = Float.parseFloat(altimeterEl.getTextContent());
                            pressure = alt_inhg * 33.8667f;
                        }

                        // Reports without a positive pressure are dropped, even if they carry
                        // temperature or humidity.
                        if (pressure > 0.0f) {
                            if (weatherData == null) {
                                weatherData = new AirportWeatherData();
                                // Capacity is sized to the number of METAR elements, an upper
                                // bound on the readings kept.
                                weatherData.mWeatherData = new ArrayList<WeatherData>(nl.getLength());
                            }
                            long ts = date.getTime();
                            // Newer than everything so far, so it is appended. Otherwise it is
                            // inserted before the first reading at the same or a later time.
                            if (previousTs < ts)
                                weatherData.mWeatherData.add(new WeatherData(date, pressure, temp_k, humidity));
                            else {
                                // insert older data at its sorted position
                                int pos;
                                for (pos = 0; pos < weatherData.mWeatherData.size(); pos++) {
                                    if (weatherData.mWeatherData.get(pos).mMeasureTime.getTime() >= ts)
                                        break;
                                }
                                weatherData.mWeatherData.add(pos, new WeatherData(date, pressure, temp_k, humidity));
                                // After an insertion, previousTs keeps the old maximum. Example
                                // order 10, 30, 20: 20 goes in at index 1, giving 10, 20, 30, and
                                // previousTs stays 30.
                                ts = previousTs;
                            }
                            previousTs = ts;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure stops parsing and returns whatever readings were collected before
                // it, possibly null.
                e.printStackTrace();
            }

            return weatherData;
        }

        /**
         * Searches outward in radii of 20, 50 and 100 miles, querying new stations nearest first
         * until enough readings exist or the stations are too far from the nearest one with data.
         * Falls back to the nearest-observation service when that is allowed. The returned list is
         * in the order readings were found.
         */
        protected ArrayList<AirportWeatherData> searchWeather(Location... locs)
        {
            ArrayList<AirportWeatherData> result = new ArrayList<AirportWeatherData>();
            // Stored so the network helpers and deliverResult use the same location.
            location = locs[0];

            // const distances to search stations in miles
            int[] dist_miles = { 20, 50, 100 };

            // Radii below this many meters are skipped when several airports are requested.
            final int max_distance = 45000;     // 45km
            // Once a station returns data, only stations within this many more meters are queried.
            final int extended_search = 40000;  // search range beyond the closest station with data

            // Shrinks to the nearest data station's distance plus extended_search. It bounds both
            // the stations queried and the radii tried.
            float longest_search = Float.MAX_VALUE;    // stations farther than this are not queried
            int next_idx = 0;               // idx of next distance in array
            int best_count = 1;             // how many stations we would like
            boolean abort = false;          // is set to true when the search should stop
            boolean test_radius = false;    // was there some failure testing radius
            boolean found_stations = false; // did some search return stations

            // get user setting for the number of data sources
            boolean extended_reads = Settings.getInstance().useMultipleAirports();
            // determine starting distance
            if (extended_reads) {
                // skip radii shorter than max_distance
                while (next_idx < dist_miles.length - 1 && dist_miles[next_idx]*1609.344f < max_distance) {
                    // 20 miles is about 32187 m, below 45000, so the search starts at 50 miles
                    // (about 80467 m) when multiple airports are used.
                    next_idx++;
                }
                // With multiple airports, the search stops after 3 readings instead of 1.
                best_count = 3;
            }

            // map to associate airport object with its icao code
            HashMap<String, AirportData> airportByCode = new HashMap<String, AirportData>();

            // loop calling noaa webservice with increasing radius
            while (!isCancelled() && !abort && next_idx < dist_miles.length) {
                int curr_distance = dist_miles[next_idx];
                StationList aports = fetchNearbyStations(curr_distance);
                // Sticky: a single failed or unparsed radius query allows the fallback service to
                // run later.
                test_radius = test_radius || aports == null || !aports.success;
                if (aports != null && aports.success && !aports.stations.isEmpty()) {
                    found_stations = true;
                    // sort results by distance
                    TreeMap<Float, AirportData> aportByDistance = new TreeMap<Float, AirportData>();
                    for (AirportData aport : aports.stations) {
                        if (isCancelled())
                            break;
                        // Stations already queried at a smaller radius are skipped, so each
                        // station is downloaded at most once.
                        if (!airportByCode.containsKey(aport.mICAO)) {
                            // this is a new aport position, compute distance from current location
                            aport.computeDistance(location);
                            // save this airport by distance in meters
                            AirportData old_aport = aportByDistance.put(aport.mDistance, aport);
                            // Equal distances would overwrite each other in the map. The displaced
                            // station is moved 100 m farther and reinserted, repeating while it
                            // still collides.
                            while (old_aport != null) {
                                // collision, insert it with a different distance
                                old_aport.mDistance += 100.0f;
                                old_aport = aportByDistance.put(old_aport.mDistance, old_aport);
                            }
                        }
                    }

                    // go through the list of airports and query each of them
                    for (Map.Entry<Float, AirportData> entry : aportByDistance.entrySet()) {
                        // get station data, this is sorted by distance
                        AirportData aport = entry.getValue();
                        // stop when out of search range
                        abort = abort || (aport.mDistance > longest_search);
                        // Stations come out in ascending distance, so the first one past the limit
                        // ends this radius.
                        if (abort)
                            break;
                        // still fetching new data, check cancelled state before creating network request
                        if (isCancelled()) {
                            // A cancelled search is counted as having found stations.
                            found_stations = true;
                            break;
                        }
                        // Returns null when the station has no pressure readings or the request
                        // failed, and the search moves on to the next station.
                        AirportWeatherData aportAtm = fetchNoaaWeather(aport.mICAO);
                        // fill in airport data
                        if (aportAtm != null) {
                            aportAtm.setAirport(aport);
                            // Download time, later used by getAge and merge.
                            aportAtm.mReadingTime = System.currentTimeMillis();

                            result.add(aportAtm);

                            // update the range for the next search
                            longest_search = Math.min(longest_search, aport.mDistance + extended_search);

                            // stop when we have at least N values
                            abort = abort || (result.size() >= best_count);
                            // Stops once best_count stations have returned data. The later abort
                            // check then also ends the radius loop.
                            if (abort) {
                                found_stations = true;
                                break;
                            }
                        }
                        // Only stations actually queried are recorded. Stations skipped by an
                        // abort can be considered again at a larger radius.
                        airportByCode.put(aport.mICAO, aport);
                    }
                }
                // stop if the searched radius exceeds the search range
                abort = abort || (curr_distance*1609.344f > longest_search);

                // Example: data at 12000 m gives longest_search 52000. After the 20-mile pass
                // (32187 m) the search continues, and after the 50-mile pass (80467 m) it stops.
                next_idx++;
            }

            // try loading geonames weather, if configured
            if ((test_radius || (found_stations && result.isEmpty()))
                    && Settings.getInstance().useGeonamesFallback() && (mRetryCount <= 0)) {
                // Runs when any radius query failed, or when stations existed but none returned
                // data. It also needs the setting, and mRetryCount at 0 or -1, so it is skipped
                // during retries.
                AirportWeatherData airportAtm = fetchGeonamesWeather();
                if (airportAtm != null) {
                    // Appended last, so deliverResult uses it only when no station query produced
                    // data.
                    result.add(airportAtm);
                }
            }

            return result;
        }

        /**
         * Runs instead of deliverResult when the task is cancelled, so no listener callback or
         * retry happens here.
         */
        protected void handleCancelled(ArrayList<AirportWeatherData> result)
        {
            mFetching = (mFetchTask != null);
        }

        protected void handleProgress(Void... progress)
        {
            super.onProgressUpdate(progress);
        }

        /**
         * Parses only the first observation element into a single-reading result with its station
         * and distance filled in. Unlike the METAR path, mReadingTime is not set here.
         */
        AirportWeatherData parseGeonamesWeather(InputStream in)
                throws IOException
        {
            AirportWeatherData weatherData = null;

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            int len;
            while ((len = in.read(buffer)) != -1)
                byteOut.write(buffer, 0, len);

            // parse xml
            try {
                // create the xml parser
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(byteOut.toByteArray()));

                // use the first observation
                NodeList nl = doc.getElementsByTagName("observation");
                // Only the first observation is used. Returns null when there is none.
                if (nl.getLength() > 0) {
                    Element rootEl = (Element)nl.item(0);
                    Element icaoEl = firstChildByTag(rootEl, "ICAO");
                    // The raw report text sits in an observation element nested inside the outer
                    // one.
                    Element obsEl = firstChildByTag(rootEl, "observation");
                    Element snameEl = firstChildByTag(rootEl, "stationName");
                    Element latEl = firstChildByTag(rootEl, "lat");
                    Element lonEl = firstChildByTag(rootEl, "lng");
                    Element elevEl = firstChildByTag(rootEl, "elevation");
                    Element obsTimeStrEl = firstChildByTag(rootEl, "observationTime");
                    Element tempCEl = firstChildByTag(rootEl, "temperature");
                    Element dewPointCEl = firstChildByTag(rootEl, "dewPoint");

                    // Station code, position, raw text and time are all required, otherwise null
                    // is returned.
                    if (icaoEl != null && latEl != null && lonEl != null && obsEl != null &&
                            obsTimeStrEl != null) {
                        float pressure = -1.0f;
                        float temp_k = -1.0f;
                        float humidity = -1.0f;

                        // parse station data
                        String icao = icaoEl.getTextContent();
                        String sname = icao;
                        if (snameEl != null)
                            sname = snameEl.getTextContent();
                        float lat = Float.parseFloat(latEl.getTextContent());
                        float lon = Float.parseFloat(lonEl.getTextContent());
                        float elevation = Float.NaN;
                        if (elevEl != null)
                            elevation = Float.parseFloat(elevEl.getTextContent());
                        AirportData aport = new AirportData(icao, sname, lat, lon, elevation);
                        // Distance from the searched location, including its accuracy, as for the
                        // other stations.
                        aport.computeDistance(location);

                        // time stamp in UTC
                        String tstr = obsTimeStrEl.getTextContent();
                        // The time has no zone of its own, so an explicit zero offset is appended
                        // to read it as UTC.
                        tstr += "+00:00";
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                        Date date = sdf.parse(tstr);

                        // read temperature & humidity
                        if (tempCEl != null) {
                            float temp_c = Float.parseFloat(tempCEl.getTextContent());
                            if (dewPointCEl != null) {
                                float dwpc = Float.parseFloat(dewPointCEl.getTextContent());
                                float Td = dwpc;
                                float T = temp_c;
                                humidity = (float)Math.exp(((17.27f*Td) / (237.7f+Td)) - ((17.27f*T) / (237.7f+T)));
                            }
                            temp_k = (float)(temp_c + 273.15);
                        }

                        // read pressure from raw text
                        if (obsEl != null) {
                            String raw_text = obsEl.getTextContent();
                            // try to read qnh
                            Matcher m = qnhPattern.matcher(raw_text);
                            if (m.find()) {
                                pressure = Float.parseFloat(m.group(1));
                            } else {
                                // try to read the altimeter value
                                m = altimeterPattern.matcher(raw_text);
                                if (m.find()) {
                                    float alt_inhg = Float.parseFloat(m.group(1));
                                    pressure = alt_inhg *33.86389f*0.01f;
                                }
                            }
                        }

                        // An observation without a pressure yields null, even when it has
                        // temperature data.
                        if (pressure > 0.0f) {
                            weatherData = new AirportWeatherData();
                            weatherData.mWeatherData = new ArrayList<WeatherData>(nl.getLength());
                            weatherData.mWeatherData.add(new WeatherData(date, pressure, temp_k, humidity));

                            weatherData.setAirport(aport);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return weatherData;
        }

        /**
         * Runs after a normal finish. It clears the running state, then either schedules a retry,
         * reports failure, or reports the first result and possibly starts a search for a queued
         * location.
         */
        protected void deliverResult(ArrayList<AirportWeatherData> result)
        {
            super.onPostExecute(result);

            mFetching = false;
            mFetchTask = null;
            // Failure means no results, or a first result with no readings.
            if (result == null || result.isEmpty() || result.get(0).mWeatherData.isEmpty()) {
                // failed to get weather data
                if (mRetryCount >= 0) {
                    // Attempts run with the count going 0→1 (retry), 1→2 (retry) and 2→3 (give
                    // up), so three attempts are made before the listener hears of the failure.
                    mRetryCount++;
                    if (mRetryCount < 3) {
                        // retry after 2 seconds, unless a newer location is already queued
                        if (mPendingLocation == null) {
                            // A location queued during the fetch takes priority over repeating
                            // this one.
                            mPendingLocation = location;
                        }
                        // Any earlier retry message is removed so that only one delayed retry is
                        // outstanding.
                        mRetryHandler.removeMessages(3001);
                        // The retry fires after 2000 ms, through RetryHandler and
                        // retryLastLocation.
                        mRetryHandler.sendEmptyMessageDelayed(3001, 1000*2);
                    } else {
                        // give up; a location queued meanwhile is dropped, so the next one fetches
                        BarometerApp.getAnalytics().logEvent("Log_Airport", "Retry", 3L);
                        // Setting -1 turns off further retries, and also allows the fallback
                        // service, until a success resets the count.
                        mRetryCount = -1;
                        mPendingLocation = null;
                        notifyFailure();
                    }
                } else {
                    // Retries are already used up, so the listener is told of the failure at once.
                    mPendingLocation = null;
                    notifyFailure();
                }
            }
            else {
                // mark that we got weather
                mRetryCount = 0;

                // check if there's another request, in which case this result should be ignored
                if (mPendingLocation != null) {
                    // we can determine if we should ignore this result by computing move distance
                    if (location.distanceTo(mPendingLocation) >= mMinMoveDistance) {
                        // new location is different from this one, use pending location instead
                        retryLastLocation();
                    }
                    // The queue is always cleared. A nearby location is dropped because the result
                    // just received still covers it.
                    mPendingLocation = null;
                }

                // Only the first entry is reported, which is the earliest station to return data.
                // The searched location goes with it, even if a newer one was queued.
                notifyResult(new WeatherResult(result.get(0), location));
            }
        }

        /**
         * Runs on a worker thread. The network searches and XML parsing all happen here.
         */
        @Override
        protected ArrayList<AirportWeatherData> doInBackground(Location... locs) {
            return searchWeather(locs);
        }

        @Override
        protected void onCancelled(ArrayList<AirportWeatherData> result)
        {
            handleCancelled(result);
        }

        @Override
        protected void onPostExecute(ArrayList<AirportWeatherData> result)
        {
            deliverResult(result);
        }

        /**
         * Runs before the background work. It captures the application context and aborts early
         * when offline.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The context is needed later to read the URL templates from resources.
            context = BarometerApp.getAppContext();
            mFetching = true;
            if (!Connectivity.isOnline()) {
                mFetching = false;
                mFetchTask = null;
                // After cancel, the task calls onCancelled instead of onPostExecute, so the
                // failure is reported here and no retry is scheduled.
                cancel(true);
                notifyFailure();
            }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            handleProgress(progress);
        }
    }
}
