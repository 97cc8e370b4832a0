/*
 * Turns the GPS receiver's NMEA stream into an altitude estimate, with the platform Location
 * altitude as a fallback. start registers a GpsFixListener for location updates and NMEA
 * sentences. Fix sentences (GGA or GNS) become AltitudeSample objects. Each sample is paired with
 * the nearest-in-time DOP value from a GSA sentence and kept in a short history per constellation
 * (GP for GPS only, GN for multi-constellation). evaluateFixes averages the five lowest-DOP
 * samples into the one shared GpsAltitude, which is written on the listener thread and read on the
 * main thread under its own lock. The AltitudeCallback hears about results and fix loss only
 * through Runnables posted to the main looper, and start is refused once close has run.
 */
package com.selrovio.barometer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import app.prefs.SyncHandlerThread;

import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.SerializableLocation;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GpsAltimeter
{
    /**
     * True between a successful start and the next stop. isAltitudeValid also requires it.
     */
    private boolean active;
    /**
     * Result of init; start calls init again while this is false.
     */
    private boolean initialized;

    /**
     * Weak, so the altimeter does not keep the receiver alive. Once the receiver is collected,
     * both notifiers find null and skip the call.
     */
    private WeakReference<AltitudeCallback> callback;
    /**
     * One instance for the whole lifetime, overwritten in place by evaluateFixes and
     * onLocationChanged and handed to the callback. Every access here synchronizes on it.
     */
    private GpsAltitude altitude;

    /**
     * Supplies the looper and handler for listener callbacks on API 24 and above. close sets it to
     * null, and start checks for that.
     */
    private SyncHandlerThread thread;
    private LocationManager locationManager;
    private GpsFixListener gpsListener;
    /**
     * Holds the Nmea24Listener registered by start so that stop removes the same instance. It is
     * cast back to that type where it is used.
     */
    private Object nmeaListenerObj;

    /**
     * Requires both the GPS system feature and a "gps" provider. Without it, start and stop do
     * nothing.
     */
    private boolean hasGps;

    /**
     * Volatile because the listener thread writes it while isAltitudeValid may read it from
     * another thread.
     */
    private volatile boolean altitudeValid;
    /**
     * Limits onFixLost to one call per start; start clears it.
     */
    private boolean fixLostReported;

    private static String logTag = "GpsAltimeter";
    /**
     * Re-read from the settings log level on every start; it enables the debug logging throughout.
     */
    private boolean logNmea = false;

    private static final String[] validAuxFileTypes = {".pgm", ".pgm.aux.xml", ".wld"};

    /**
     * Latest altitude estimate plus the location it belongs to. The fields are public, so readers
     * outside the lock see whatever the listener thread last wrote.
     */
    public static class GpsAltitude implements Serializable
    {
        private static final long serialVersionUID = 0;

        public SerializableLocation mLocation = null;
        public Status.Goodness mGoodness = Status.Goodness.Invalid;
        public float mAltitude;
        public float mGeoidError;
        /**
         * Float because it is an average over the evaluated samples; the Location fallback stores
         * 0.
         */
        public float mNumSats;
        public long mTime;
        public GpsAltitude() {}

        /**
         * An Invalid estimate reports an age of 24 hours, so any age-based freshness check treats
         * it as stale without looking at mTime.
         */
        public long getAge()
        {
            if (mGoodness != Status.Goodness.Invalid)
            {
                return System.currentTimeMillis() - mTime;
            }
            return 24* DateUtils.HOUR_IN_MILLIS;
        }

        /**
         * Reuses this object's SerializableLocation when both sides have one, and creates a copy
         * only when this side has none.
         */
        public void copyFrom(GpsAltitude other)
        {
            mGoodness = other.mGoodness;
            if (other.mLocation == null)
            {
                mLocation = null;
            }
            else if (mLocation == null)
            {
                mLocation = new SerializableLocation(other.mLocation);
            }
            else
            {
                mLocation.copyFrom(other.mLocation);
            }

            mAltitude = other.mAltitude;
            mGeoidError = other.mGeoidError;
            mNumSats = other.mNumSats;
            mTime = other.mTime;
        }

        /**
         * Leaves mLocation untouched; setLocation updates it separately.
         */
        public void set(Status.Goodness goodness, float altitude, float geoidError, float numSats, long time)
        {
            mGoodness = goodness;
            mAltitude = altitude;
            mGeoidError = geoidError;
            mNumSats = numSats;
            mTime = time;
        }

        public void setLocation(Location location)
        {
            mLocation = new SerializableLocation(location);
        }

        /**
         * The null Locale keeps the numbers unlocalized, for example 545.4 becomes "545 m". The
         * timestamp uses the device's default time zone.
         */
        public String describe()
        {
            SimpleDateFormat contentDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
            String description = String.format("\n" +
                            "    Goodness: %s\n" +
                            "    Altitude: %s\n" +
                            "    Time: %s\n" +
                            "    Location: %s\n" +
                            "    GeoidError: %s\n" +
                            "    Satellites: %s",
                    mGoodness.toString(),
                    String.format((Locale) null, "%.0f m", mAltitude),
                    contentDateFormat.format(mTime),
                    mLocation != null ? mLocation.toString() : "null",
                    String.format((Locale) null, "%.0f m", mGeoidError),
                    String.format((Locale) null, "%.1f", mNumSats));
            return description;
        }
    }

    /**
     * Both methods run on the main thread. onAltitude receives the shared GpsAltitude while its
     * lock is held, so later fixes overwrite the same object the receiver was given.
     */
    public interface AltitudeCallback
    {
        void onAltitude(GpsAltitude newAltitudeData);
        void onFixLost();
    }

    enum CompositeString
    {
        Unknown,
        String_GNGGA,
        String_GNGNS
    }

    /**
     * Runs two parallel pipelines, GP sentences into the gps* lists and GN sentences into the
     * gnss* lists. Each pipeline has a DOP history, a buffer of fixes waiting for a DOP, and a
     * list of matched fixes. The int states hold evaluateFixes return codes: 0 no fixes, 1 fewer
     * than five, 2 published, 3 five or more but none valid.
     */
    class GpsFixListener implements LocationListener, GpsStatus.NmeaListener
    {
        /**
         * A timestamped DOP value. compareTo orders newest first.
         */
        public class DopSample implements Comparable
        {
            private long timeMillis;
            private float dop;

            public DopSample(long timeMillis, float dop)
            {
                this.timeMillis = timeMillis;
                this.dop = dop;
            }

            public long getTimeMillis() { return timeMillis; }
            public float getDop() { return dop; }

            @Override
            public int compareTo(Object other)
            {
                DopSample otherSample = (DopSample)other;
                if (timeMillis < otherSample.timeMillis)
                {
                    return 1;
                }
                else if (timeMillis > otherSample.timeMillis)
                {
                    return -1;
                }

                return 0;
            }

            public void setDop(float dop) { this.dop = dop; }
        }

        /**
         * One fix sentence. rawAltitude is the measured height, and the field named altitude holds
         * the DOP that updateFixes attaches, which is the key evaluateFixes sorts on.
         */
        public class AltitudeSample implements Comparable<AltitudeSample>
        {
            private long timeMillis;
            private int satelliteCount;
            private float rawAltitude;

            private float hdop;
            private float altitude;

            private boolean hasGeoidCorrection;
            private float geoidDiff;

            public AltitudeSample()
            {
                timeMillis = 0;
                satelliteCount = 0;
                // -1e6 is the "no altitude" sentinel; isValid rejects anything at or below -1000.
                rawAltitude = -1e6f;
                hdop = 0;
                altitude = 0;
                hasGeoidCorrection = false;
                geoidDiff = 0;
            }

            @Override
            public int compareTo(AltitudeSample other)
            {
                if (altitude > other.altitude)
                {
                    return 1;
                }
                else if (altitude < other.altitude)
                {
                    return -1;
                }
                else if (timeMillis < other.timeMillis)
                {
                    return 1;
                }
                else if (timeMillis > other.timeMillis)
                {
                    return -1;
                }

                return 0;
            }

            public float getHdop() { return hdop; }
            public long getTimeMillis() { return timeMillis; }
            /**
             * A fix from setFixWithoutAltitude, or a default-constructed sample, fails this test
             * and is skipped by evaluateFixes while still counting toward the list size.
             */
            public boolean isValid() { return timeMillis > 0 && rawAltitude > -1000f; }

            /**
             * Records a fix with a satellite count but without a usable altitude. The sentinel
             * keeps it out of averaging.
             */
            public void setFixWithoutAltitude(long time, int satellites)
            {
                this.timeMillis = time;
                this.satelliteCount = satellites;
                this.rawAltitude = -1e6f;
                this.hdop = 0;
                this.hasGeoidCorrection = false;
                this.geoidDiff = 0;
            }

            public void setAltitudeFix(long time, int satellites, float altitude, float hdop)
            {
                this.timeMillis = time;
                this.satelliteCount = satellites;
                this.rawAltitude = altitude;
                this.hdop = hdop;
                this.hasGeoidCorrection = false;
                this.geoidDiff = 0;
            }

            public void setAltitudeFixWithGeoid(long time, int satellites, float altitude, float hdop, float geoidDiff)
            {
                this.timeMillis = time;
                this.satelliteCount = satellites;
                this.rawAltitude = altitude;
                this.hdop = hdop;
                this.hasGeoidCorrection = true;
                this.geoidDiff = geoidDiff;
            }

            /**
             * Called only by updateFixes, with a DOP value rather than a height.
             */
            public void setAltitude(float altitude) { this.altitude = altitude; }
        }


        private ArrayList<AltitudeSample> gpsFixes;
        private ArrayList<AltitudeSample> gnssFixes;
        /**
         * Written by publishComposite from the GN fix list. publishGps and onLocationChanged read
         * it.
         */
        private int gpsState;
        /**
         * Written by publishGps from the GP fix list. onLocationChanged reads it.
         */
        private int compositeState;

        /**
         * Kept in ascending time order, at least 400 ms apart and spanning at most about 5 s, as
         * addDop maintains.
         */
        private ArrayList<DopSample> gpsDops;
        private ArrayList<DopSample> gnssDops;

        /**
         * Fixes for which no DOP within 400 ms was known yet; updateFixes drains these into the
         * fix lists.
         */
        private ArrayList<AltitudeSample> gpsFixBuffer;
        private ArrayList<AltitudeSample> gnssFixBuffer;

        /**
         * These flags limit events and logging to one occurrence and are not cleared by reset.
         * locationLogged also turns on sentence logging once the Location fallback has been used.
         */
        private boolean hdopWarned;
        private boolean wrongSentenceLogged;
        private boolean locationLogged;
        /**
         * Advanced in onLocationChanged only when both states are 3.
         */
        private int consecutiveFixCount;

        /**
         * The first GN fix type seen (GGA or GNS) wins, and sentences of the other type are
         * ignored until reset. Both types feed the same gnss lists.
         */
        private CompositeString sentenceType;

        private Handler handler;

        GpsFixListener()
        {
            gpsFixes = new ArrayList<>();
            gnssFixes = new ArrayList<>();
            gpsState = 0;
            compositeState = 0;
            gpsDops = new ArrayList<>();
            gnssDops = new ArrayList<>();
            gpsFixBuffer = new ArrayList<>();
            gnssFixBuffer = new ArrayList<>();

            hdopWarned = false;
            wrongSentenceLogged = false;
            locationLogged = false;
            consecutiveFixCount = 0;

            sentenceType = CompositeString.Unknown;

            // Main looper, so every callback notification runs on the main thread whatever thread
            // parsed the sentence.
            handler = new Handler(ARLabsApp.getAppContext().getMainLooper());
        }

        /**
         * Evaluates the GN fixes, stores the code in gpsState, and on every call that leaves the
         * altitude invalid posts fixLostNotifier and sends an analytics event.
         */
        private void publishComposite()
        {
            gpsState = evaluateFixes(gnssFixes);

            if (!altitudeValid)
            {
                handler.post(fixLostNotifier);
                ARLabsApp.getInstance().createEventWithParam("Log_GpsAltimeter", "AltitudeValid_Composite").send();
            }
        }

        private void publishGps()
        {
            // GP fixes are evaluated only while the last GN evaluation did not publish (code 2),
            // so a publishing GN pipeline takes precedence.
            if (gpsState != 2)
            {
                compositeState = evaluateFixes(gpsFixes);
            }

            if (!altitudeValid)
            {
                handler.post(fixLostNotifier);
                ARLabsApp.getInstance().createEventWithParam("Log_GpsAltimeter", "AltitudeValid_GPS").send();
            }
        }

        /**
         * Returns the DOP closest in time to timeMillis within maxDistMillis on either side, or
         * null. The pool is in ascending time order, so the scan walks back from the newest entry
         * and stops at the first entry older than the window. Example: a fix at 10000 with DOPs at
         * 9500 and 10300 and a 400 ms window takes 10300 (distance 300), then stops at 9500
         * because it is below 9600.
         */
        private DopSample findNearestDop(ArrayList<DopSample> dopPool, long timeMillis, long maxDistMillis)
        {
            long startTime = timeMillis - maxDistMillis;

            int nearestIdx = -1;
            // Starting one above the limit means only distances up to maxDistMillis can win. On
            // equal distances the newer sample wins, since it is seen first and the comparison is
            // strict.
            long minDistance = maxDistMillis + 1;

            // scan back from the newest DOP while it is within maxDistMillis of the fix
            for (int idx = dopPool.size() - 1; idx >= 0 && dopPool.get(idx).getTimeMillis() >= startTime ; --idx)
            {
                long distance = Math.abs(dopPool.get(idx).getTimeMillis() - timeMillis);
                if (distance < minDistance)
                {
                    minDistance = distance;
                    nearestIdx = idx;
                }
            }

            DopSample dopSample = null;
            if (nearestIdx >= 0)
            {
                dopSample = dopPool.get(nearestIdx);
            }

            return dopSample;
        }

        private float parseDop(long timeRegistered, String dopSentence)
        {
            // 50 is the fallback for missing fields and the value returned after a parse failure.
            float dop = 50, vdop = 50;
            try
            {
                // $GPGSA,A,3,05,10,26,13,29,24,,,,,,,4.5,4.1,1.9*39
                // $GNGSA,A,3,73,74,72,71,,,,,,,,,3.0,1.4,2.6,1*07
                String[] dopValues = dopSentence.split("[,*]");

                // After splitting on commas and '*', GSA fields 3 to 14 are satellite ids and 15,
                // 16 and 17 are PDOP, HDOP and VDOP, with the checksum last. In the first sample
                // above, index 15 is 4.5 and index 17 is 1.9.
                if (dopValues.length > 15 && dopValues[15] != null && dopValues[15].length() > 0)
                {
                    dop  = Float.parseFloat(dopValues[15]);   // DOP
                }

                if (dopValues.length > 17 && dopValues[17] != null && dopValues[17].length() > 0)
                {
                    vdop = Float.parseFloat(dopValues[17]); // VDOP
                }

                // a VDOP of exactly 1 is replaced by the DOP
                float result = dop;
                // VDOP is preferred. If field 17 is missing, vdop stays 50 and that is returned.
                // For the GPGSA sample the result is 1.9.
                if (vdop != 1)
                {
                    result = vdop;
                }

                if (logNmea || locationLogged)
                {
                    Log.d(logTag, String.format((Locale) null, "%s - [DOP = %4.1f  VDOP = %4.1f]",
                                            dopSentence.replaceAll("\n", ""), dop, vdop));
                }

                return result;
            }
            catch (NumberFormatException err)
            {
                if (!wrongSentenceLogged)
                {
                    ARLabsApp.getInstance().createEvent("Log_GpsAltimeter")
                            .addIndexedParam("event_type", "WrongFixingSentence_NumericFormat")
                            .addParam("NMEA_String", dopSentence).send();
                    wrongSentenceLogged = true;
                }
            }

            // Reached only after a NumberFormatException, when vdop is still 50, so a malformed
            // GSA sentence yields DOP 50.
            return vdop;
        }

        private AltitudeSample parseFix(long timeRegistered, String fixSentence)
        {
            // onNmeaReceived always passes the arrival time, so the clock fallback applies only to
            // a zero argument.
            long timePostProcessed = timeRegistered != 0 ? timeRegistered : System.currentTimeMillis();

            // Splitting on '*' as well as ',' makes the checksum its own last field. A standard
            // GGA such as "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"
            // gives 16 fields: quality at 6, satellites 7, HDOP 8, altitude 9, geoid separation
            // 11.
            String[] inc = fixSentence.split("[,*]");
            for (int i=0; i<inc.length; i++)
            {
                if (inc[i] == null)
                {
                    inc[i] = "";
                }
            }

            AltitudeSample newFix = null;

            // Sentences with 11 or fewer fields, such as an empty fix, produce no sample and
            // return null.
            if (inc.length > 11)  //non-empty sentence
            {
                boolean gngnsFlavor = inc[0].equals("$GNGNS");
                try
                {
                    if (logNmea || locationLogged)
                    {
                        Log.d(logTag, fixSentence.replaceAll("\n", ""));
                    }

                    // latitude/longitude hemisphere fields may be shifted by one position
                    int offsetIdx = 0;
                    // If field 3 is not a hemisphere letter but field 4 is, the latitude took two
                    // fields. Every later index shifts by one, and the same test on the longitude
                    // can add a second shift.
                    if (!inc[3].matches("[SNsn]") && inc[4].matches("[SNsn]"))
                    {
                        ++offsetIdx;
                    }
                    if (!inc[5+offsetIdx].matches("[EWew]") && inc[6+offsetIdx].matches("[EWew]"))
                    {
                        ++offsetIdx;
                    }

                    int fixState = 0;
                    // An empty quality or mode field leaves fixState 0, so no sample is created.
                    if (!inc[6+offsetIdx].isEmpty())
                    {
                        if (gngnsFlavor)
                        {
                            // For GNS the field is a mode string with one character per
                            // constellation. It counts as a fix when at least one character is not
                            // 'N', so "AN" gives 1 and "NN" gives 0.
                            fixState = inc[6 + offsetIdx].matches("([N]*[^N]++[N]*)+")? 1 : 0;
                        }
                        else
                        {
                            // For GGA this is the fix quality number, where 0 means no fix. A
                            // non-numeric value ends in the NumberFormatException handler.
                            fixState = Integer.parseInt(inc[6 + offsetIdx]);
                        }
                    }
                    if (fixState > 0)
                    {
                        // optional fields exist
                        if (inc.length > 11 + offsetIdx)
                        {
                            int satelliteCount = 0;
                            if (!inc[7 + offsetIdx].isEmpty())
                            {
                                satelliteCount = Integer.parseInt(inc[7 + offsetIdx]);   //number of satellites
                            }

                            // HDOP defaults to 50 when its field is empty; an empty altitude stays
                            // 0 and is later treated as missing.
                            float hdop = 50;
                            float altitude = 0;
                            String hdopStr = inc[8 + offsetIdx];
                            String altStr = inc[9 + offsetIdx];

                            boolean fixHasWrongFormat = false;

                            //Altitude wrong sentence tests
                            if (!gngnsFlavor)
                            {
                                // Number of fields beyond the 16 of a standard GGA, so a positive
                                // value means a decimal part was split into its own field.
                                int availSize = inc.length - 16 - offsetIdx;
                                // Case one: the "M" unit sits at 11 instead of 10, so one value
                                // took two fields.
                                if (availSize >= 1 && !inc[ 10 + offsetIdx ].equals("M") && inc[ 11 + offsetIdx ].equals("M"))
                                {
                                    // one extra field: altitude or HDOP decimals were split off
                                    if (!inc[ 10 + offsetIdx ].isEmpty() && !inc[ 10 + offsetIdx ].contains("."))
                                    {
                                        if (!inc[ 9 + offsetIdx ].isEmpty() && !inc[ 10 + offsetIdx ].isEmpty())
                                        {
                                            // The altitude was split: "545","4" becomes "545.4".
                                            altStr = inc[ 9 + offsetIdx ] + "." + inc[ 10 + offsetIdx ];
                                        }
                                        else
                                        {
                                            altStr = inc[ 10 + offsetIdx ];
                                        }
                                    }
                                    else
                                    {
                                        // Field 10 has a '.' or is empty, so the HDOP was split
                                        // instead: "0","9" becomes "0.9", and field 10 holds the
                                        // altitude.
                                        if (!hdopStr.isEmpty() && !inc[ 9 + offsetIdx ].isEmpty())
                                        {
                                            hdopStr = hdopStr + "." + inc[ 9 + offsetIdx ];
                                        }
                                        altStr = inc[ 10 + offsetIdx ];
                                    }
                                    // The extra field is consumed, so the geoid index below moves
                                    // along with it.
                                    ++offsetIdx;
                                }
                                else if (availSize >= 2 && !inc[ 10 + offsetIdx ].equals("M") && !inc[ 11 + offsetIdx ].equals("M")
                                            && inc[ 12 + offsetIdx ].equals("M") )
                                {
                                    fixHasWrongFormat = false;
                                    // Flags the sentence when any of fields 8 to 11 already
                                    // contains a '.', since then the field layout is not simply
                                    // two split decimals; the flag only triggers one analytics
                                    // event.
                                    for (int idx=8+offsetIdx; idx<12+offsetIdx; ++idx)
                                    {
                                        //check GGA compliance.
                                        //If not verified we want to send an event with a sample string for debug
                                        if (!fixHasWrongFormat && !inc[idx].contains("."))
                                        {
                                            fixHasWrongFormat = false;
                                        }
                                        else
                                        {
                                            fixHasWrongFormat = true;
                                        }
                                    }

                                    if (!hdopStr.isEmpty() && !inc[ 9 + offsetIdx ].isEmpty())
                                    {
                                        hdopStr = hdopStr + "." + inc[ 9 + offsetIdx ];
                                    }

                                    if (!inc[ 10 + offsetIdx ].isEmpty() && !inc[ 11 + offsetIdx ].isEmpty())
                                    {
                                        // Case two, with both values split: fields
                                        // "0","9","545","4" followed by "M" give HDOP "0.9" and
                                        // altitude "545.4".
                                        altStr =  inc[ 10 + offsetIdx ]+ "." + inc[ 11 + offsetIdx ];
                                    }
                                    else
                                    {
                                        altStr = inc[ 11 + offsetIdx ];
                                    }
                                    offsetIdx += 2;
                                }
                                else if (availSize >= 1 && !inc[ 10 + offsetIdx ].equals("M") && !hdopStr.isEmpty()
                                            && !hdopStr.contains(".") && !inc[ 9 + offsetIdx ].isEmpty())
                                {
                                    // Case three: no "M" at 10 or 11, and an HDOP without '.' is
                                    // joined with field 9, with field 10 taken as the altitude.
                                    hdopStr = hdopStr + "." + inc[ 9 + offsetIdx ];
                                    altStr = inc[ 10 + offsetIdx ];
                                    ++offsetIdx;
                                }
                            }

                            if (!hdopStr.isEmpty())
                            {
                                hdop = Float.parseFloat(hdopStr);
                            }
                            if (!altStr.isEmpty())
                            {
                                altitude = Float.parseFloat(altStr);
                            }

                            // A parsed altitude of exactly 0 is treated as no altitude.
                            boolean altitudeFixIsValid = altitude != 0;

                            // The geoid separation follows the altitude directly in GNS, but in
                            // GGA it comes after the altitude's "M" unit.
                            int geoidIdx;
                            if (gngnsFlavor)
                            {
                                geoidIdx = 10 + offsetIdx;
                            }
                            else //GGA
                            {
                                geoidIdx = 11 + offsetIdx;
                            }
                            boolean geoidDiffCorrAvailable = !inc[ geoidIdx ].isEmpty();

                            float geoidDiff = 0;
                            // From here a sample is returned even if the sentence was suspect;
                            // only the parse failures below return null.
                            newFix = new AltitudeSample();
                            if (altitudeFixIsValid)
                            {
                                if (geoidDiffCorrAvailable)
                                {
                                    geoidDiff = Float.parseFloat( inc[ geoidIdx ] );
                                }
                                if (geoidDiffCorrAvailable)
                                {
                                    newFix.setAltitudeFixWithGeoid(timePostProcessed, satelliteCount, altitude, hdop, geoidDiff);
                                }
                                else
                                {
                                    newFix.setAltitudeFix(timePostProcessed, satelliteCount, altitude, hdop);
                                }
                            }
                            else
                            {
                                newFix.setFixWithoutAltitude(timePostProcessed, satelliteCount);
                            }

                            // Requires both flags, unlike the other logging in this class, which
                            // needs either one.
                            if (logNmea && locationLogged)
                            {
                                Log.d(logTag, String.format((Locale) null, "At %d - Altitude = %5.1f  GeoidDiff = %5.1f",
                                        timePostProcessed, altitude, geoidDiff));
                            }

                            // at most one malformed sentence is reported
                            if (fixHasWrongFormat && !wrongSentenceLogged)
                            {
                                ARLabsApp.getInstance().createEvent("Log_GpsAltimeter")
                                        .addIndexedParam("event_type", "WrongFixingSentence_Altitude")
                                        .addParam("NMEA_String", fixSentence).send();
                                wrongSentenceLogged = true;
                            }
                            else if (!altStr.isEmpty() && !altitudeFixIsValid && !wrongSentenceLogged)
                            {
                                // altitude field present but equal to zero
                                ARLabsApp.getInstance().createEventWithParam("Log_GpsAltimeter", "Antibug_Altitude0")
                                        .addParam("NMEA_String", fixSentence).send();
                                wrongSentenceLogged = true;
                            }
                        }
                    }
                }
                catch (NumberFormatException err)
                {
                    // A parse error returns null, or a sample if one was built before the failing
                    // step. Only the first failure is reported.
                    if (!wrongSentenceLogged)
                    {
                        ARLabsApp.getInstance().createEvent("Log_GpsAltimeter")
                                .addIndexedParam("event_type", "WrongFixingSentence_NumericFormat")
                                .addParam("NMEA_String", fixSentence).send();
                        wrongSentenceLogged = true;
                    }
                }
            }

            return newFix;
        }

        /**
         * Moves fixes into the fix list once a DOP is attached. A fix that arrives before any
         * nearby DOP sentence waits in the buffer, and each later call retries only the newest
         * buffered fix. Any buffered fix more than 4 s older than the current time is forced in
         * with a wider DOP search or its own HDOP. The list is then trimmed. A null fix just
         * advances this bookkeeping using the clock.
         */
        private void updateFixes(ArrayList<AltitudeSample> buffer, ArrayList<AltitudeSample> fixes, ArrayList<DopSample> dops,
                                 AltitudeSample fix)
        {
            long dopMatchTime = 400;
            if (!buffer.isEmpty())
            {
                // Only the newest buffered fix is retried here; older ones wait for the timeout
                // pass below.
                AltitudeSample buffered = buffer.get(buffer.size() - 1);

                DopSample bestDopMatch = findNearestDop(dops, buffered.getTimeMillis(), dopMatchTime);
                if (bestDopMatch != null)
                {
                    buffered.setAltitude(bestDopMatch.getDop());
                    fixes.add(buffered);
                    buffer.remove(buffer.size() - 1);
                }
            }

            // The incoming fix's own time is the reference for timeouts and trimming, and the
            // clock is used when there is no fix.
            long currentTimeMillis = 0;
            if (fix != null)
            {
                currentTimeMillis = fix.getTimeMillis();
            }
            else
            {
                currentTimeMillis = System.currentTimeMillis();
            }
            if (fix != null)
            {
                DopSample bestDopMatch = findNearestDop(dops, currentTimeMillis, dopMatchTime);
                if (bestDopMatch != null)
                {
                    fix.setAltitude(bestDopMatch.getDop());
                    fixes.add(fix);
                }
                else
                {
                    buffer.add(fix);
                }
            }

            //process old fixes
            long fixWaitTimeout = 4000;
            // Buffer entries are in arrival order, so the loop stops at the first one that is
            // still within 4 s.
            while (!buffer.isEmpty() && currentTimeMillis - buffer.get(0).getTimeMillis() > fixWaitTimeout)
            {
                AltitudeSample oldbuffered = buffer.get(0);
                // The wider 4000 ms window lets a late or early DOP still serve.
                DopSample bestDopMatch = findNearestDop(dops, oldbuffered.getTimeMillis(), fixWaitTimeout);
                if (bestDopMatch != null)
                {
                    oldbuffered.setAltitude(bestDopMatch.getDop());
                }
                else
                {
                    // Falling back to HDOP keeps the fix usable, and the first fallback is logged
                    // once.
                    oldbuffered.setAltitude(oldbuffered.getHdop());

                    if (!hdopWarned)
                    {
                        ARLabsApp.getInstance().logEvent("Log_GpsAltimeter", "UsingHDOP");
                        hdopWarned = true;
                    }
                }
                buffer.remove(0);

                // Scans back past newer entries so the list stays in time order. With times 1000,
                // 3000, 5000 and a buffered fix at 2000, the index settles on 0 and the +1 inserts
                // it between 1000 and 3000.
                int oldFixIndex = fixes.size() - 1; //inserting from most recent to oldest
                while ( oldFixIndex >= 0 && fixes.get(oldFixIndex).getTimeMillis() > oldbuffered.getTimeMillis() )
                {
                    --oldFixIndex;
                }
                oldFixIndex += 1;
                fixes.add(oldFixIndex, oldbuffered);
            }

            //keep at most 15 fixes, none older than two minutes
            while (fixes.size() > 15 || (!fixes.isEmpty() && currentTimeMillis - fixes.get(0).getTimeMillis() > 2*60*1000))
            {
                // Entries are in time order, so removing from the front drops the oldest first.
                fixes.remove(0);
            }
        }

        /**
         * Stores the DOP from one GSA sentence. Sentences within 400 ms of the last stored sample
         * overwrite it instead of adding one, so DOPs at 0 and 300 ms leave one entry while 450 ms
         * adds a second. Appending also prunes samples more than 5 s older than the new one.
         */
        private void addDop(ArrayList<DopSample> dops, long timeMillis, float dop)
        {
            if (!dops.isEmpty() && timeMillis - dops.get(dops.size() - 1).getTimeMillis()<400)
            {
                //we have already measured DOP in this time tick
                dops.get(dops.size() - 1).setDop(dop);
                // The overwrite path returns before pruning, which is harmless because nothing was
                // added.
                return;
            }
            else
            {
                dops.add(new DopSample(timeMillis, dop));
            }

            while (timeMillis - dops.get(0).getTimeMillis() > 5000)
            {
                dops.remove(0);
            }
        }

        /**
         * Publishes a result only with at least five fixes in the list. The valid samples with the
         * lowest DOP, at most five, are averaged into the shared altitude, the callback is
         * notified, and 2 is returned. The return value is 0 for an empty list, 1 for one to four
         * fixes, and 3 when five or more fixes hold no valid altitude.
         */
        private int evaluateFixes(List<AltitudeSample> fixes)
        {
            int rc = 0;

            int count = fixes.size();

            if (count >= 5)
            {
                int numFixes = 5;
                float sigma = 0;
                ArrayList<AltitudeSample> sortedFixes = new ArrayList<>(fixes);
                // Sorting a copy leaves the time-ordered list intact for updateFixes.
                Collections.sort(sortedFixes);

                // The smallest DOP in the list, taken before validity filtering, and used only by
                // the trap test and the log.
                float minAltitude = sortedFixes.get(0).altitude;
                int valid = 0;
                float averageAltitude = 0;
                float averageSatellites = 0;
                float meanRawAltitude = 0;
                float averageGeoidDiff = 0;
                boolean allRawAltitudeCorrected = true;
                float meanSquareRawAltitude = 0; //second order moment
                long lastFixTime = 0;

                // Walks in DOP order and stops after five valid samples, so the average covers the
                // best-DOP fixes and not the newest.
                for (int i = 0; i < count && valid < numFixes; i++)
                {
                    AltitudeSample fix = sortedFixes.get(i);
                    if (fix.isValid())
                    {
                        averageAltitude += fix.altitude;
                        averageSatellites += fix.satelliteCount;
                        meanRawAltitude += fix.rawAltitude;
                        meanSquareRawAltitude += (fix.rawAltitude * fix.rawAltitude);
                        lastFixTime = Math.max(lastFixTime, fix.timeMillis);
                        // A single sample without geoid separation clears this for the whole set.
                        allRawAltitudeCorrected = allRawAltitudeCorrected && fix.hasGeoidCorrection;
                        averageGeoidDiff += fix.geoidDiff;
                        ++valid;
                    }
                }
                if (valid > 0)
                {
                    averageAltitude /= valid;
                    averageSatellites /= valid;
                    meanRawAltitude /= valid;
                    averageGeoidDiff /= valid;
                    // The spread of the raw altitudes, always scaled by 5/4. For heights 100, 102,
                    // 104, 106 and 108: E(x²)−E(x)² = 10824−10816 = 8, times 1.25 = 10, so sigma ≈
                    // 3.16. The max with 0 absorbs small negative float rounding.
                    if (valid > 1)
                    {
                        //second order central moment = M2 = E(x^2) - E(x)^2, scaled by numFixes/(numFixes-1)
                        sigma = (float) Math.sqrt(Math.max((meanSquareRawAltitude / valid - meanRawAltitude * meanRawAltitude)*
                                                        (numFixes/(float)(numFixes-1)) ,0));
                    }
                    if (!allRawAltitudeCorrected) //expect all values corrected
                    {
                        // -1000 marks geoid separation as unavailable, the same value
                        // onLocationChanged stores.
                        averageGeoidDiff = -1000;
                    }

                    Status.Goodness newGoodness = Status.Goodness.Approximated;
                    // Accurate requires all of these: five valid samples, each with geoid data, a
                    // mean DOP at most 1.2, a spread at most 5 and at least five satellites on
                    // average. Otherwise the result is Approximated.
                    if (valid == 5 && allRawAltitudeCorrected && averageAltitude <= 1.2f &&
                            sigma <= 5.0f && averageSatellites >= 5.0f)
                    {
                        newGoodness = Status.Goodness.Accurate;
                    }

                    boolean trapCondition;
                    // Locked because altitudeNotifier reads the same object on the main thread.
                    synchronized (altitude)
                    {
                        altitude.set(newGoodness, meanRawAltitude, averageGeoidDiff, averageSatellites, lastFixTime);
                        // Trap condition: ten or more fixes with a mean DOP at most 1.2, or
                        // fifteen or more fixes whose mean DOP is at most 2.5 while even the best
                        // exceeds 1.2.
                        trapCondition = (averageAltitude <= 1.2f && count >= 10) ||
                                (averageAltitude <= 2.5f && count >= 15 && minAltitude > 1.2f);
                    }
                    // The estimate is still stored and announced below, but isAltitudeValid
                    // reports false and the publish methods then post fixLostNotifier.
                    altitudeValid = !trapCondition; //neglect trap condition
                    rc = 2;

                    handler.post(altitudeNotifier);
                }
                else
                {
                    // no valid fix among these samples; onLocationChanged may supply an approximate altitude
                    rc = 3;
                }
                if (!altitudeValid && logNmea)
                {
                    Log.d(logTag, String.format((Locale) null, "Valid = %d - MinVDOP = %.1f - MeanVDOP = %.1f - sigma = %.1f - satellites = %.1f",
                            valid, minAltitude, averageAltitude, sigma, averageSatellites));
                }
            }
            else if (count > 0)
            {
                // One to four fixes: too few to evaluate, and the shared altitude is left as it
                // was.
                rc = 1;
            }

            return rc;
        }

        /**
         * Clears the histories and states but not the one-shot logging flags, so each start begins
         * with empty pipelines while the analytics events stay reported once per listener.
         */
        public void reset()
        {
            gpsFixes.clear();
            gnssFixes.clear();
            gpsDops.clear();
            gnssDops.clear();
            gpsFixBuffer.clear();
            gnssFixBuffer.clear();

            gpsState = 0;
            compositeState = 0;

            sentenceType = CompositeString.Unknown;

            consecutiveFixCount = 0;
        }

        /**
         * Falls back to the platform altitude only when neither NMEA evaluation has published
         * (state 2). It records the Location itself on every non-null call, whatever happens to
         * the altitude.
         */
        @Override
        public void onLocationChanged(Location location)
        {
            if (location != null)
            {
                if (location.hasAltitude() && !(compositeState == 2 || gpsState == 2))
                {
                    // Because of short-circuiting, the counter advances only when both states are
                    // 3. The fallback is taken when one state is 3 and the other is not 1, or when
                    // both are 3.
                    if ((compositeState == 3 && gpsState == 3 && ++consecutiveFixCount > 3)
                            || (compositeState == 3 && gpsState != 1)
                            || (gpsState == 3 && compositeState != 1))
                    {
                        float altitudeFromLocation = (float) location.getAltitude();
                        synchronized (altitude)
                        {
                            // Always Approximated with no satellite count, and -1000 marks missing
                            // geoid data.
                            altitude.set(Status.Goodness.Approximated, altitudeFromLocation, -1000,
                                    0, location.getTime());
                        }

                        Log.d(logTag, String.format(String.format((Locale) null, "Using OnLocationChanged measure: %.1f",
                                altitudeFromLocation)));
                        if (!locationLogged)
                        {
                            ARLabsApp.getInstance().createEventWithParam("Log_GpsAltimeter", "Using_OnLocationChanged").send();
                        }
                        locationLogged = true;
                        // Overrides any trap result from evaluateFixes until the next evaluation.
                        altitudeValid = true;

                        handler.post(altitudeNotifier);
                        // fixLostNotifier reports onFixLost at most once per start, so this post
                        // has effect only if nothing was reported yet.
                        handler.post(fixLostNotifier);
                    }
                }

                synchronized (altitude)
                {
                    // Every Location with a non-null value becomes the reported position,
                    // whichever source supplied the altitude.
                    altitude.setLocation(location);
                }
            }
        }

        /**
         * Synchronized so that sentences arriving on different threads do not interleave inside
         * the shared lists. Fix sentences run the whole pipeline right away, while GSA sentences
         * only store a DOP for later fixes to find. Any other sentence is ignored.
         */
        @Override
        public synchronized void onNmeaReceived(long timeRegistered, String nmeaSentence)
        {
            // The arrival time is used instead of timeRegistered, so fixes and DOPs share one
            // clock for the 400 ms matching.
            long timePostProcessed = System.currentTimeMillis();

            if (nmeaSentence.regionMatches(0, "$GPGGA", 0,6))
            {
                AltitudeSample newFix = parseFix(timePostProcessed, nmeaSentence);
                updateFixes(gpsFixBuffer, gpsFixes, gpsDops, newFix);
                publishGps();
            }
            else if (sentenceType != CompositeString.String_GNGNS && nmeaSentence.regionMatches(0, "$GNGGA", 0, 6))
            {
                // The first GNGGA locks the GN pipeline to GGA, so later GNGNS sentences fall
                // through and are ignored until reset.
                sentenceType = CompositeString.String_GNGGA;
                AltitudeSample newFix = parseFix(timePostProcessed, nmeaSentence);
                updateFixes(gnssFixBuffer, gnssFixes, gnssDops, newFix);
                publishComposite();
            }
            else if (sentenceType != CompositeString.String_GNGGA && nmeaSentence.regionMatches(0, "$GNGNS", 0, 6))
            {
                // The same lock applies the other way: after a GNGNS, any GNGGA is ignored.
                sentenceType = CompositeString.String_GNGNS;
                AltitudeSample newFix = parseFix(timePostProcessed, nmeaSentence);
                updateFixes(gnssFixBuffer, gnssFixes, gnssDops, newFix);
                publishComposite();
            }
            else if (nmeaSentence.regionMatches(0,"$GPGSA", 0,6))
            {
                float dop = parseDop(timePostProcessed, nmeaSentence);
                // A GPGSA updates only the GP DOP history and a GNGSA only the GN one, matching
                // the fix pipelines that search them.
                addDop(gpsDops, timePostProcessed, dop);
            }
            else if (nmeaSentence.regionMatches(0,"$GNGSA", 0,6))
            {
                float dop = parseDop(timePostProcessed, nmeaSentence);
                addDop(gnssDops, timePostProcessed, dop);
            }
        }

        /**
         * The three provider callbacks only produce debug logs and change no state.
         */
        @Override
        public void onProviderDisabled(String s)
        {
            if (logNmea)
            {
                Log.d(logTag, String.format("GPS PROVIDER %s DISABLED", s));
            }
        }

        @Override
        public void onProviderEnabled(String s)
        {
            if (logNmea)
            {
                Log.d(logTag, String.format("GPS PROVIDER %s ENABLED", s));
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {
            if (logNmea)
            {
                Log.d(logTag, String.format("GPS STATUS CHANGED: %s - %d", s, i));
            }
        }
    }

    // this class does not exist on API < 24
    @TargetApi(24)
    class Nmea24Listener implements OnNmeaMessageListener
    {
        /**
         * Forwards to the shared listener, swapping the arguments into the older callback's order.
         */
        @Override
        public void onNmeaMessage(String message, long timestamp)
        {
            gpsListener.onNmeaReceived(timestamp, message);
        }
    }


    /**
     * Starts the handler thread and waits for it, then tries init; a failed init is retried by
     * start.
     */
    public GpsAltimeter()
    {
        // A reference to null rather than a null field, so the notifiers can call get() before
        // setCallback runs.
        callback = new WeakReference<>(null);
        altitude = new GpsAltitude();
        gpsListener = new GpsFixListener();

        thread = new SyncHandlerThread("GpsAltimeterThread");
        // Waits until the thread is running, so its looper is ready when start registers
        // listeners.
        thread.startAndWait();

        //position valid/invalid
        altitudeValid = false;
        fixLostReported = false;

        initialized = false;

        initialized = init();
    }

    /**
     * API 31 and above query provider properties instead of the older per-provider object.
     */
    private boolean hasGpsProvider()
    {
        if (Build.VERSION.SDK_INT < 31)
        {
            if (locationManager.getProvider("gps") != null)
            {
                return true;
            }
        }
        else
        {
            if (locationManager.getProviderProperties("gps") != null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when the app status reports no GPS or a SecurityException occurs, and start
     * then retries. It returns true even when the device has no usable GPS; in that case hasGps is
     * false and start registers nothing.
     */
    private boolean init()
    {
        try
        {
            if (Status.getInstance().mLocalizationStatus.hasGps())
            {
                Context context = ARLabsApp.getAppContext();

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                active = false;

                PackageManager packageManager = context.getPackageManager();
                hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && hasGpsProvider();

                return true;
            }
        }
        catch (SecurityException e)
        {
            Log.e(logTag, "Cannot INIT GpsAltimeter: " + e.toString());
        }

        return false;
    }

    /**
     * After close the thread is null, and start refuses to start.
     */
    public void close()
    {
        // Stops the listeners first so that nothing is registered on the thread's looper when the
        // thread quits.
        if (logNmea)  Log.d(logTag, "called close()");
        stop();
        thread.quit();
        thread = null;
    }

    public boolean isActive() { return active; }

    /**
     * False whenever the altimeter is stopped, whatever the listener last decided.
     */
    public boolean isAltitudeValid() { return active && altitudeValid; }

    /**
     * Replaces the previous receiver. Notifications already posted reach the new one.
     */
    public void setCallback(AltitudeCallback cb) { callback = new WeakReference<>(cb); }

    /**
     * Synchronized with stop so registration and removal cannot interleave. Calling it again while
     * active only returns true. Any exception leaves the altimeter inactive with the return value
     * false.
     */
    public synchronized boolean start()
    {
        if (thread == null)
        {
            Log.e(logTag, "GPSAltimeter: called start() after close()");
            ARLabsApp.getInstance().logFailure("Log_GpsAltimeter", "Start_After_Close");
            return false;
        }

        if (!initialized)
        {
            initialized = init();
        }

        try
        {
            if (initialized && hasGps && !active)
            {
                // Clearing the pipelines keeps fixes from a previous session out of the next
                // evaluation.
                gpsListener.reset();

                active = true;
                // The estimate counts as valid as soon as listening starts, until an evaluation or
                // a fallback decides otherwise.
                altitudeValid = true;
                fixLostReported = false;

                // Below API 24 the older NMEA interface implemented by GpsFixListener is
                // registered, and no looper is given for location updates. From 24 on, both
                // callbacks are bound to the altimeter's own thread.
                if (Build.VERSION.SDK_INT < 24)
                {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, gpsListener);
                    locationManager.addNmeaListener(gpsListener);
                }
                else
                {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, gpsListener, thread.getLooper());
                    nmeaListenerObj = new Nmea24Listener();
                    locationManager.addNmeaListener((Nmea24Listener) nmeaListenerObj, thread.getHandler());
                }

                // Logging follows the log level at the time of each start.
                logNmea = Settings.getInstance().getLogLevel().isHigh();
                if (logNmea)
                {
                    Log.d(logTag, "STARTING NMEA listener");
                }
            }
        }
        catch (SecurityException e)
        {
            active = false;
            altitudeValid = false;
        }
        catch (Exception e)
        {
            active = false;
            altitudeValid = false;
        }
        return active;
    }

    /**
     * Runs only while active, so repeated calls are harmless. Exceptions are swallowed, and if
     * removal fails, active stays true.
     */
    public synchronized void stop()
    {
        try
        {
            if (initialized && hasGps && active)
            {
                locationManager.removeUpdates(gpsListener);
                if (Build.VERSION.SDK_INT < 24)
                {
                    locationManager.removeNmeaListener(gpsListener);
                }
                else
                {
                    // The cast recovers the same Nmea24Listener instance that start registered.
                    locationManager.removeNmeaListener((Nmea24Listener) nmeaListenerObj);
                }
                active = false;
                altitudeValid = false;
                if (logNmea)
                {
                    Log.d(logTag, "STOPPED NMEA listener");
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Posted to the main looper after each publish. It passes the shared estimate while holding
     * its lock, so the listener thread cannot rewrite it during the callback.
     */
    Runnable altitudeNotifier = new Runnable()
    {
        @Override
        public void run()
        {
            AltitudeCallback cb = callback.get();
            if (cb != null)
            {
                synchronized (altitude)
                {
                    cb.onAltitude(altitude);
                }
            }
        }
    };

    /**
     * Posted when the estimate turns invalid, and also by the Location fallback. It calls
     * onFixLost once per start at most.
     */
    Runnable fixLostNotifier = new Runnable()
    {
        @Override
        public void run()
        {
            if (!fixLostReported)
            {
                AltitudeCallback cb = callback.get();
                if (cb != null)
                {
                    cb.onFixLost();
                }

                // Set even when no receiver is registered, so a receiver attached later in the
                // same session gets no report.
                fixLostReported = true;
            }
        }
    };
}
