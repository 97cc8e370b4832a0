/*
 * Holds the app's saved runtime state as one shared instance: last location, altitude from GPS and
 * web elevation, barometer and airport pressure, per-feature failure back-off, warnings and
 * measure needs. getInstance loads it once from the private file Status.bin by Java serialization,
 * with the two transient Locations appended as Bundles after the default fields. Null fields are
 * then filled with defaults and stale values expired. save writes it back and also saves the
 * airport collection, which is reloaded lazily on first use after a load. New fixes pass through
 * shouldUpdateLocation and updateLocation, updateCurrentAltitude picks GPS or web altitude, and
 * the get...Need methods turn ages, distances and failure blocks into MeasureNeed levels.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.SerializableLocation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.prefs.FileUtils;
import app.prefs.NetworkUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Serialized as a whole with serialVersionUID 9; a stored stream with another UID is discarded on
 * load and a fresh instance is used instead. Most fields are public, so other code can change them
 * directly, and only load, save and the airport methods are synchronized.
 */
public class Status implements Serializable {

    // Classi interne

    public enum PressureSource {
        None,
        Airport,
        Sensor
    }

    /**
     * Ordered from worst to best; max, min, isApproximatedOrBetter and every compareTo on Goodness
     * in this class depend on this order, so inserting or reordering constants changes those
     * decisions.
     */
    public enum Goodness {
        Invalid,
        Inaccurate,
        Approximated,
        Accurate;

        public boolean isValid() {
            return this != Invalid;
        }

        /**
         * True for Approximated and Accurate only.
         */
        public boolean isApproximatedOrBetter() {return this.ordinal() >= Approximated.ordinal();}

        /**
         * Picks by ordinal, so max(Inaccurate, Accurate) is Accurate and min of the same pair is
         * Inaccurate.
         */
        public static Goodness max(Goodness p_one, Goodness p_two) {
            return values[Math.max(p_one.ordinal(), p_two.ordinal())];
        }

        public static Goodness min(Goodness p_one, Goodness p_two) {
            return values[Math.min(p_one.ordinal(), p_two.ordinal())];
        }

        /**
         * Cached copy of values() so max and min can index it without building a new array on each
         * call; it is filled during class initialization, after the constants exist.
         */
        public static final Goodness[] values = Goodness.values();
    }

    /**
     * Counts failures of one feature and blocks retries for a while after the latest one; reset
     * clears the count after a success. Being serialized inside Fails, an active block survives a
     * restart.
     */
    public static class Fail implements Serializable {
        private static final long serialVersionUID = 0L;

        Fail() {
        }

        /**
         * Lets a feature use its own block lengths in milliseconds instead of the 5-minute and
         * 1-hour defaults.
         */
        Fail(long p_smallPeriod, long p_bigPeriod) {
            super();
            mSmallPeriod = p_smallPeriod;
            mBigPeriod = p_bigPeriod;
        }

        /**
         * Stays true after the block time has run out, until reset is called.
         */
        public boolean hasFailed() {
            return mTimes > 0;
        }

        public boolean isFailing() {
            return getBlockTime() > 0;
        }

        /**
         * The length of the block depends on the failure count. Counts 1 and 2 block for the small
         * period, and 3 or more for the big one (5 minutes and 1 hour by default). For example, 3
         * failures with the last one 10 minutes ago leave 50 minutes (3,000,000 ms) by default.
         * The result never goes below 0.
         */
        public long getBlockTime() {
            long l_ret = 0;
            if (mTimes > 0) {
                // Blocco breve fino a 3 fallimenti, poi blocco lungo
                long l_period = mTimes < 3 ? mSmallPeriod : mBigPeriod;
                l_ret = Math.max(0, l_period - (System.currentTimeMillis() - mLastTime));
            }
            return l_ret;
        }

        /**
         * The block is measured from mLastTime, so each new failure restarts the block from now
         * and may move it from the small to the big period.
         */
        public void recordFailure() {
            mTimes ++;
            mLastTime = System.currentTimeMillis();
        }

        public void reset() {
            mTimes = 0;
            mLastTime = 0;
        }

        /**
         * Defaults kept by the no-argument constructor, 5 minutes and 1 hour in milliseconds.
         */
        long mSmallPeriod = 5 * 60 * 1000L;
        long mBigPeriod = 60 * 60 * 1000L;
        int mTimes = 0;
        long mLastTime = 0L;
    }

	/**
	 * Failure tracker for network lookups that adds rules based on whether the device is connected
	 * now and whether the failure happened offline; it keeps the default 5-minute and 1-hour
	 * periods.
	 */
	public static class WebFail extends Fail {
        @Override
        public boolean isFailing() {
            return getBlockTime() > 0;
        }

        @Override
        public long getBlockTime() {
            // No failures means no block, and the checks below run in this order.
            if (mTimes == 0)
                return 0;

            // While NetworkUtils reports no connection the block is 24 hours; this is rechecked on
            // every call, so it ends as soon as a connection is reported.
            if (!NetworkUtils.isNetworkConnected())
                return 24 * 60 * 60 * 1000;

            // A failure recorded offline and not flagged as a closed network is retried at once
            // when connected, because it says nothing about the service itself.
            if (mOfflineFailure && !mClosedNetwork)
                return 0;

            // Otherwise the count-based small or big period from Fail applies.
            return super.getBlockTime();
        }

        @Override
        public void recordFailure(){
            // Samples the connection at failure time; getBlockTime uses this flag to skip the
            // block once the network returns.
            mOfflineFailure = !NetworkUtils.isNetworkConnected();
            mClosedNetwork = false;
            mTimes ++;
            mLastTime = System.currentTimeMillis();
        }

        @Override
		public void reset(){
			mOfflineFailure = false;
			mClosedNetwork = false;
			mTimes = 0;
			mLastTime = 0;
		}
		
		/**
		 * Same as recordFailure but the caller states the offline flag instead of sampling the
		 * network.
		 */
		public void recordOfflineFailure(boolean p_offlineFailure){
            mOfflineFailure = p_offlineFailure;
            mClosedNetwork = false;
			mTimes ++;
			mLastTime = System.currentTimeMillis();
		}
		
		/**
		 * Always marks the failure as offline; passing true also sets mClosedNetwork, so
		 * getBlockTime applies the normal count-based block instead of retrying at once.
		 */
		public void recordClosedNetworkFailure(boolean p_closedNetwork){
			mOfflineFailure = true;
            mClosedNetwork = p_closedNetwork;
			mTimes ++;
			mLastTime = System.currentTimeMillis();
		}
		
		boolean mOfflineFailure = false;
		boolean mClosedNetwork = false;
	}

    /**
     * One tracker per feature, saved with the status; describeFailures gives a readable summary
     * for logs and crash reports.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Fails implements Serializable {
        private static final long serialVersionUID = 0L;

        /**
         * Only the airport and web elevation trackers are consulted; mLocationNameFail does not
         * count here.
         */
        public boolean isOffline() {
            return mWebAirportFail.mOfflineFailure || mWebElevationFail.mOfflineFailure;
        }

        public Fail mLocalizationFail = new Fail(); // Servizio di localizzazione

        public Fail mGpsElevationFail = new Fail(); // Elevazione da segnale GPS

        /**
         * The barometer blocks for 1 hour after the first two failures and for 12 hours from the
         * third.
         */
        public Fail mBarometerFail = new Fail(60 * 60 * 1000L, 12 * 60 * 60 * 1000L); // Barometro

        public WebFail mWebElevationFail = new WebFail(); // Elevazione da Web

        public WebFail mWebAirportFail = new WebFail(); // Aeroporti

        public WebFail mLocationNameFail = new WebFail(); // Nome della localita'

        /**
         * Relies on describeFailures returning exactly "None" when no tracker has failed.
         */
        public boolean hasAnyFailure() {
            return !"None".equals(describeFailures());
        }

        /**
         * Names each failed tracker in a fixed order, e.g. "GPS Sensor " when GPS elevation and
         * barometer failed, keeping the trailing space. " NO_NETWORK" is appended when either web
         * lookup last failed offline.
         */
        public String describeFailures() {
            if (!mLocalizationFail.hasFailed() &&
                    !mGpsElevationFail.hasFailed() &&
                    !mBarometerFail.hasFailed() &&
                    !mWebElevationFail.hasFailed() &&
                    !mWebAirportFail.hasFailed() &&
                    !mLocationNameFail.hasFailed()){
                return "None";
            }

            StringBuilder l_descr = new StringBuilder();

            if (mLocalizationFail.hasFailed()) {
                l_descr.append("Localization ");
            }
            if (mGpsElevationFail.hasFailed()) {
                l_descr.append("GPS ");
            }
            if (mBarometerFail.hasFailed()) {
                l_descr.append("Sensor ");
            }
            if (mWebElevationFail.hasFailed()) {
                l_descr.append("WebElevation ");
            }
            if (mWebAirportFail.hasFailed()) {
                l_descr.append("WebAirport ");
            }
            if (mLocationNameFail.hasFailed()) {
                l_descr.append("LocationName");
            }
            if(mWebAirportFail.mOfflineFailure || mWebElevationFail.mOfflineFailure){
                l_descr.append(" NO_NETWORK");
            }

            return l_descr.toString();
        }
    }

    /**
     * Ordered from no need to highest need; isUseful holds for Usefull, Improvable and Needed,
     * isImprovable for the last two, and isRequired for everything but Off.
     */
    public enum MeasureNeed {
        Off,
        Ok,
        Usefull,
        Improvable,
        Needed;

        public boolean isRequired() {return this != Off;}

        public boolean isUseful() {return this.ordinal() >= Usefull.ordinal();}

        public boolean isImprovable() {return this.ordinal() >= Improvable.ordinal();}

        public boolean isNeeded() {return this == Needed;}

        public static final MeasureNeed[] values = MeasureNeed.values();
    }

    public enum AltitudeSource {
        None,
        Gps,
        Web
    }

    /**
     * hasGps holds for both Enabled_NoGPS and Enabled, while isEnabled holds for Enabled alone.
     */
    public enum LocalizationStatus {
        NoPermission,
        Disabled,
        Enabled_NoGPS,
        Enabled;

        boolean isEnabled() {return this == Enabled;}

        boolean hasGps() {return this == Enabled_NoGPS || this == Enabled;}
    }

    /**
     * allowsActiveTracking is true for OnlyActive and OnlyActiveCoarse but not for Ok, unlike
     * allowsActive, which includes Ok.
     */
    public enum LocalizationPermission {
        None,
        OnlyCorse,
        OnlyActive,
        OnlyActiveCoarse,
        Ok;

        public boolean allowsCoarse() {return this == OnlyCorse || this == Ok;}

        public boolean allowsActive() {return this == OnlyActive || this == Ok;}

        public boolean allowsActiveTracking() {return this == OnlyActive || this == OnlyActiveCoarse;}
    }

    /**
     * The groups below use EnumSet.range, so membership follows declaration order. Airport holds
     * the seven constants from AIRPORT_BACKGROUNDLOCATIONPERMISSION to AIRPORT_NETWORK_FAIL,
     * barometric the ten from BAROM_SENSORFAIL on, and critical the eight from
     * AIRPORT_LOCATIONDISABLED to BAROM_SENSORFAIL_ACK. NO_LOCATIONPERMISSION and
     * NO_FOREGROUNDPERMISSION fall in no range group. Adding or moving a constant changes these
     * sets.
     */
    public enum Warning {
        NO_LOCATIONPERMISSION,
        NO_FOREGROUNDPERMISSION,
        AIRPORT_BACKGROUNDLOCATIONPERMISSION,
        AIRPORT_LOCATIONDISABLED,
        AIRPORT_CANNOTLOCATE,
        AIRPORT_FAILLOCATE,
        AIRPORT_NO_NETWORK,
        AIRPORT_NETWORK_FAIL,
        BAROM_SENSORFAIL,
        BAROM_BACKGROUNDPERMISSION,
        BAROM_SENSORFAIL_ACK,
        BAROM_BACKGROUNDLOCATIONPERMISSION,
        BAROM_GPSDISABLED,
        BAROM_LOCATIONDISABLED,
        BAROM_CANNOTLOCATE,
        BAROM_FAILLOCATE,
        BAROM_NO_NETWORK,
        BAROM_NETWORK_FAIL;

        /**
         * Changes the caller's set in place, keeping only the two sensor-failure warnings.
         */
        static public void retainPermanent(EnumSet<Warning> p_set) {
            p_set.retainAll(AllPermanentWarnings);
        }

        /**
         * Each getter returns a new copy, so callers can modify the result without touching the
         * shared set.
         */
        static public EnumSet<Warning> getAirportWarnings() {
            return EnumSet.copyOf(AllAirportWarnings);
        }

        static public EnumSet<Warning> getBarometricWarnings() {
            return EnumSet.copyOf(AllBarometricWarnings);
        }

        static public EnumSet<Warning> getCriticalWarnings() {
            return EnumSet.copyOf(AllCriticalWarnings);
        }

        /**
         * An enum's static fields are initialized after its constants, so the builders below can
         * already use them.
         */
        private static final EnumSet<Warning> AllAirportWarnings = buildAirportWarnings();
        private static final EnumSet<Warning> AllBarometricWarnings = buildBarometricWarnings();
        private static final EnumSet<Warning> AllCriticalWarnings = buildCriticalWarnings();
        private static final EnumSet<Warning> AllPermanentWarnings = buildPermanentWarnings();

        static private EnumSet<Warning> buildAirportWarnings() {
            return EnumSet.range(Warning.AIRPORT_BACKGROUNDLOCATIONPERMISSION, Warning.AIRPORT_NETWORK_FAIL);
        }

        static private EnumSet<Warning> buildBarometricWarnings() {
            return EnumSet.range(Warning.BAROM_SENSORFAIL, Warning.BAROM_NETWORK_FAIL);
        }

        static private EnumSet<Warning> buildCriticalWarnings() {
            return EnumSet.range(Warning.AIRPORT_LOCATIONDISABLED, Warning.BAROM_SENSORFAIL_ACK);
        }

        static private EnumSet<Warning> buildPermanentWarnings() {
            return EnumSet.of(Warning.BAROM_SENSORFAIL, Warning.BAROM_SENSORFAIL_ACK);
        }
    }

    // Metodi di accesso allo stato

	public static Status getInstance() {
        // The unsynchronized check on the volatile field avoids locking once loaded; loadInstance
        // checks again under the lock so only one thread reads the file.
        if (instance == null) {
            loadInstance();
        }

        return instance;
    }

    /**
     * Falls back to a new empty Status when the file is absent or unreadable, so getInstance never
     * returns null. The load time is logged only when a file was actually read.
     */
    private static synchronized void loadInstance() {
        if (Status.instance == null) {
            long l_loadStart = SystemClock.elapsedRealtime();
            Status.instance = readFromFile("Status.bin");
            long l_loadTime = SystemClock.elapsedRealtime() - l_loadStart;
            if ( Status.instance != null && Settings.getInstance().getLogLevel().isMediumOrAbove() )
                Log.d(logTag, String.format("Status.load() took %d ms", l_loadTime));

            if (Status.instance == null)
                Status.instance = new Status();
        }
    }

	// Costruttore
	private Status() {
	}

    /**
     * Reads the two Bundles in the order writeObject wrote them, lastLocation first and then
     * locationNameLocation; changing the order on one side alone would swap the two locations.
     */
    private void readObject(ObjectInputStream p_stream)
            throws IOException, ClassNotFoundException {

        p_stream.defaultReadObject();

        Bundle l_bundle = FileUtils.readBundle(p_stream);
        lastLocation = SerializableLocation.fromBundle(l_bundle);

        Bundle l_bundleTwo = FileUtils.readBundle(p_stream);
        locationNameLocation = SerializableLocation.fromBundle(l_bundleTwo);
    }

    /**
     * Returns null rather than throwing: when the file is absent, when it was written with another
     * serialVersionUID, or on any other read error, which is also reported to Crashlytics.
     */
    private static Status readFromFile(String p_fileName){
        Status ret = null;

        try {
            Context l_appContext = ARLabsApp.getAppContext();
            String[] l_files = l_appContext.fileList();
            // Checking the file list first avoids the FileNotFoundException that openFileInput
            // throws for a missing file, which would otherwise be reported as a load failure.
            if( !Arrays.asList(l_files).contains(p_fileName) ){
                return ret;
            }
            FileInputStream l_inStream = l_appContext.openFileInput(p_fileName);
            try {
                ObjectInputStream l_objStream = new ObjectInputStream(l_inStream);
                ret = (Status)l_objStream.readObject();
                // Transient fields are not restored; false makes the first getAirportCollection
                // call load the collection from its own storage.
                ret.airportsAttached = false;
            } finally {
                l_inStream.close();
            }

            // Web elevation data without a valid altitude is dropped, so later code sees usable
            // data or null.
            if( ret.mWebElevation != null && !ret.mWebElevation.mAltitudeValid ){
                ret.mWebElevation = null;
            }

            // Fields left null by the stream get fresh defaults, because the rest of the class
            // dereferences them without null checks.
            if( ret.mGpsAltitude == null )
                ret.mGpsAltitude = new GpsAltimeter.GpsAltitude();

            if( ret.mElevationSourcesBlackList == null )
                ret.mElevationSourcesBlackList = new ElevationWebService.BlackList();

            if (ret.mHgtTilesBlackList == null)
                ret.mHgtTilesBlackList = new HgtRepo.BlackList();

            if (ret.mFails == null)
                ret.mFails = new Fails();

            if (ret.mWarnings == null)
                ret.mWarnings = EnumSet.noneOf(Warning.class);

            // Invalidates measurements older than 24 hours and recomputes the current altitude
            // before the instance is handed out.
            ret.expireOldValues();

        } catch (InvalidClassException ex) {
            // Reached when the stored class does not match this one, for example a different
            // serialVersionUID; the file is ignored quietly without a crash report.
            ret = null;

            if( Settings.getInstance().getLogLevel().isMediumOrAbove() )
                Log.d(logTag, "Not loaded because incompatible version");

        } catch (Exception ex) {
            ex.printStackTrace();
            ret = null;

            ARLabsApp.getInstance().logFailure(crashlyticsTag, "Load");
            FirebaseCrashlytics.getInstance().recordException(ex);

            if( Settings.getInstance().getLogLevel().isMediumOrAbove() )
                Log.d(logTag, "Load failed");
        }

        return ret;
    }

    /**
     * Both Locations are transient, so they are appended as Bundles after the default fields;
     * readObject must read them back in this same order.
     */
    private void writeObject(ObjectOutputStream p_stream) throws IOException {
        p_stream.defaultWriteObject();

        Bundle l_bundle = SerializableLocation.toBundle(lastLocation);
        FileUtils.writeBundle(p_stream, l_bundle);

        Bundle l_bundleTwo = SerializableLocation.toBundle(locationNameLocation);
        FileUtils.writeBundle(p_stream, l_bundleTwo);
    }

    /**
     * Overwrites the private file with the whole object, then saves the transient airport
     * collection separately. Any failure, including one from the airport save, deletes the status
     * file, so the next load starts from a fresh instance rather than a partial stream.
     */
    public synchronized void saveToFile(String p_fileName) {
        try {
            FileOutputStream l_outStream = ARLabsApp.getAppContext().openFileOutput(p_fileName, Context.MODE_PRIVATE);
            ObjectOutputStream l_objStream = new ObjectOutputStream(l_outStream);
            try {
                l_objStream.writeObject(this);
            } finally {
                // Closing the object stream also closes the underlying file stream.
                l_objStream.close();
            }

            if( Settings.getInstance().getLogLevel().isMediumOrAbove() )
                Log.d(logTag, "Saved");

            if( airportCollection != null ){
                airportCollection.save();
            }
        }
        catch (Exception x) {
            x.printStackTrace();
            Context l_appContext = ARLabsApp.getAppContext();
            l_appContext.deleteFile(p_fileName);
        }
    }

    // Metodi di aggiornamento del registro

    public synchronized void setAirportCollection(AirportCollection p_airportCollection) {
        airportCollection = p_airportCollection;
    }

    public void setBarometerPresent(boolean p_present) {
        mBarometerPresent = p_present;
    }

    /**
     * Both checks use a 24-hour limit; the GPS age comes from GpsAltitude.getAge and the web age
     * from mMeasureTime, and stale values are only marked Invalid, not cleared.
     */
    public void expireOldValues() {
        // Rimuovo la misura GPS, trascorse 24 ore dalla sua acquisizione
        if (mGpsAltitude.mGoodness != Goodness.Invalid && mGpsAltitude.getAge() > 24 * 60 * 60 * 1000L) {
            mGpsAltitude.mGoodness = Goodness.Invalid;
        }

        // Rimuovo la misura WEB, trascorse 24 ore dalla sua acquisizione
        if (mWebElevation != null && mWebElevationGoodness != Goodness.Invalid && mWebElevation.mAltitudeValid &&
                System.currentTimeMillis() - mWebElevation.mMeasureTime > 24 * 60 * 60 * 1000L) {
            mWebElevationGoodness = Goodness.Invalid;
        }

        updateCurrentAltitude();
    }

    /* Determina la migliore altitudine, scegliendo tra GPS e WEB, se entrambi sono freschi (no piu' di 10 minuti di ritardo) confronta la misura del GPS (con la sua incertezza) con il suo rapport con quella della WEB
     * return: l'altitudine */
    public float updateCurrentAltitude() {
        // Starts from no altitude, so when sensor correction is off in Settings the four
        // current-altitude fields are reset to NaN, None, Invalid and time 0.
        float l_altitude = Float.NaN;
        long l_measureTime = 0;
        AltitudeSource l_source = AltitudeSource.None;
        Goodness l_goodness = Goodness.Invalid;

        if( Settings.getInstance().isSensorCorrected() ){

            // Determino la misura WEB di riferimento
            float l_webAltitude = Float.NaN;
            // When no usable web value exists the gap stays at 24 hours, so the first GPS test
            // below picks any GPS value younger than 10 minutes.
            long l_webGap = 24 * 60 * 60 * 1000L;
            long l_webTime = 0;
            Goodness l_webGoodness = Goodness.Invalid;
            if( mWebElevationGoodness.isValid() && (mWebElevation != null) && mWebElevation.mAltitudeValid ) {
                l_webGap = System.currentTimeMillis() - mWebElevation.mMeasureTime;
                // A web value older than 10 minutes is not a candidate, but its real age stays in
                // l_webGap for the GPS comparison while l_webGoodness stays Invalid.
                if (l_webGap < 10 * 60 * 1000L) { // non piu' di 10 minuti
                    l_webAltitude = mWebElevation.mAltitude;
                    l_webTime = mWebElevation.mMeasureTime;
                    l_webGoodness = mWebElevationGoodness;

                    l_altitude = l_webAltitude;
                    l_measureTime = l_webTime;
                    l_source = AltitudeSource.Web;
                    l_goodness = l_webGoodness;
                }
            }

            // Determino la misura GPS di riferimento
            if( mGpsAltitude.mGoodness != Goodness.Invalid) {
                long l_gpsAge = mGpsAltitude.getAge();
                if(l_gpsAge < 10 * 60 * 1000L ){ // non piu' di dieci minuti

                    // Se la misura del WEB e' molto piu' vecchia di quella del GPS, seleziono il GPS
                    boolean l_selectGps = (l_webGap - l_gpsAge > 5 * 60 * 1000L) ||
                        // In alternativa, se la bonta' del GPS e' maggiore di quella del WEB e le loro eta' sono comparabili, seleziono il GPS
                        (mGpsAltitude.mGoodness.compareTo(l_webGoodness) > 0 && (l_gpsAge - l_webGap) < 5 * 60 * 1000L);

                    if(l_selectGps) {
                        l_altitude = mGpsAltitude.mAltitude;
                        l_measureTime = mGpsAltitude.mTime;
                        l_source = AltitudeSource.Gps;
                        l_goodness = mGpsAltitude.mGoodness;
                    }
                }
            }
        }

        // Written together so that source, goodness, value and time always describe the same
        // measurement.
        mCurrentAltitudeSource = l_source;
        mAltitudeGoodness = l_goodness;
        mCurrentAltitude = l_altitude;
        mCurrentAltitudeTime = l_measureTime;

        return l_altitude;
    }

    /**
     * Changes the caller's Location by removing altitude, bearing and speed before storing a copy,
     * so the stored fix carries no altitude, bearing or speed.
     */
    public void updateLocation(Location p_loc) {
        // Non voglio ne' altitudine, ne' velocita', ne' direzione
        p_loc.removeAltitude();
        p_loc.removeBearing();
        p_loc.removeSpeed();

        lastLocation = new Location(p_loc); // Clone

        // A fix no older than 30 seconds shows the localization service works, so its failure
        // count is cleared.
        if (System.currentTimeMillis() - p_loc.getTime() <= 30 * 1000L)
            mFails.mLocalizationFail.reset();

        if (airportCollection != null)
            airportCollection.updateDistances(p_loc);

        // A stored location name within 500 m of the new fix takes the fix's time, so
        // getLocationNameNeed treats the name as fresh without a new lookup.
        if( (locationNameLocation != null) && (locationNameLocation.distanceTo(lastLocation) < 500) ){
            if( (locationNameLocation != null) && (locationNameLocation.distanceTo(lastLocation) < 500) ) {
                locationNameLocation.setTime(lastLocation.getTime());
            }
        }

        // The GPS altitude is invalidated when the new fix is more than 30 seconds newer and more
        // than 50 m away. A GPS altitude without a location counts as 1,000,000 m away, so then
        // only the time test decides.
        if (mGpsAltitude.mGoodness != Goodness.Invalid) {
            float l_gpsAltitudeDistance = mGpsAltitude.mLocation != null ? mGpsAltitude.mLocation.distanceToLocation(lastLocation) : 1000000;
            if (p_loc.getTime() - mGpsAltitude.mTime > 30 * 1000L && l_gpsAltitudeDistance > 50)
                mGpsAltitude.mGoodness = Goodness.Invalid;
        }
    }

    /**
     * Error is the web point's accuracy, or 500 m when it has none, plus its distance to the last
     * fix. Example: accuracy 30 m and distance 15 m give 45 m, Accurate; 80 m gives Approximated;
     * no accuracy always gives at least 500 m, Inaccurate.
     */
    public void updateWebElevationGoodness() {
        if (mWebElevation != null) {
            float l_webElevationError = (mWebElevation.location != null && mWebElevation.location.hasAccuracy()) ? mWebElevation.location.getAccuracy() : 500;
            l_webElevationError = l_webElevationError + mWebElevationDistance;
            if (l_webElevationError <= 50)
                mWebElevationGoodness = Goodness.Accurate;
            else if (l_webElevationError <= 100)
                mWebElevationGoodness = Goodness.Approximated;
            else
                mWebElevationGoodness = Goodness.Inaccurate;
        } else
            mWebElevationGoodness = Goodness.Invalid;
    }

    /**
     * Reuses the stored web elevation when the last fix lies within max(accuracy, 10) m of it.
     * Example: accuracy 8 m gives a 10 m radius; at 6 m the data takes accuracy 8 and the fix's
     * time, goodness becomes 8 + 6 = 14 m, Accurate, and true is returned.
     */
    public boolean tryUpdateWebElevation() {
        if (mWebElevation != null && mWebElevation.location != null && lastLocation != null) {
            // The distance is stored even when false is returned, so later goodness updates use
            // it. Between the radius and 500 m the data is kept; beyond 500 m it is discarded.
            mWebElevationDistance = mWebElevation.location.distanceTo(lastLocation);
            float l_locationAccuracy = lastLocation.hasAccuracy() ? lastLocation.getAccuracy() : 0;
            float l_requiredAccuracy = Math.max(l_locationAccuracy, 10);
            if (mWebElevationDistance < l_requiredAccuracy) {
                mWebElevation.location.setAccuracy(l_locationAccuracy);
                mWebElevation.mMeasureTime = lastLocation.getTime();
                updateWebElevationGoodness();
                if (Settings.getInstance().getLogLevel().isHigh())
                    Log.d(logTag, "WebElevation updated without requiring");
                return true;
            }
            if (mWebElevationDistance > 500) {
                mWebElevationGoodness = Goodness.Invalid;
                mWebElevation = null;
                mWebElevationDistance = 0;
            }
        }
        return false;
    }

    // Controlli sullo stato

    public void reportCrashlyticsState(){
        // Attaches a snapshot of the main state as Crashlytics custom keys, so later crash reports
        // carry it; each call overwrites the previous values.
        FirebaseCrashlytics l_crashlytics = FirebaseCrashlytics.getInstance();

        l_crashlytics.setCustomKey("STATUS_ActiveLocationSearch", mActiveLocationSearch);
        l_crashlytics.setCustomKey("STATUS_LastLocation", lastLocation != null ? lastLocation.toString() : "NULL");

        l_crashlytics.setCustomKey("STATUS_Pressure", describePressure());

        l_crashlytics.setCustomKey("STATUS_AirportSearch", mAirportSearch);
        l_crashlytics.setCustomKey("STATUS_AirportSearchLocation", mAirportSearchLocation != null ? mAirportSearchLocation.toString() : "NULL");
        l_crashlytics.setCustomKey("STATUS_Airports", airportCollection != null ? airportCollection.describe() : "NO AIRPORT MEASURE");

        l_crashlytics.setCustomKey("STATUS_Fails", mFails.describeFailures());

        l_crashlytics.setCustomKey("STATUS_LocalizationStatus", mLocalizationStatus.toString());
        l_crashlytics.setCustomKey("STATUS_LocalizationPermission", mLocalizationPermission.toString());

        l_crashlytics.setCustomKey("STATUS_Warnings", mWarnings.toString());

        l_crashlytics.setCustomKey("STATUS_Needs", String.format("PressureNeed: %s\nLocationNeed: %s\nWebElevationNeed: %s\nAirportUpdateNeed: %s\nGpsElevationNeed: %s\nLocationNameNeed: %s",
                mPressureNeed.toString(), mLocationNeed.toString(), mWebElevationNeed.toString(), mAirportUpdateNeed.toString(), mGpsElevationNeed.toString(), mLocationNameNeed.toString()));
    }

    /**
     * mPressureTemperature is held in kelvin and printed in Celsius; Locale.US keeps a point as
     * the decimal separator whatever the device locale.
     */
    private String describePressure() {
        String l_describe;

        if (!hasBarometer()) {
            l_describe = "PressureSensorPresent: false";
        } else {
            l_describe = "PressureSensorPresent: true" +
                    "\nPressureGoodness: " + mPressureGoodness.toString() +
                    "\nPressure: " + String.format(Locale.US, "%.1f hPa", mRawMeasuredPressure) + " [raw], " + String.format(Locale.US, "%.1f hPa", mCorrectedPressure) + " [corrected], " + String.format(Locale.US, "%.1f hPa", mSeaLevelPressure) + " [msl]" +
                    "\nPressureTemperature: " + String.format(Locale.US, "%.1f °C", mPressureTemperature - 273.15f) +
                    "\nPressureTime: " + dateFormat.format(mPressureTime) +
                    "\nCorrection Altitude: " + String.format(Locale.US,"%.0f m", mCurrentAltitude) + ", Time [" + dateFormat.format(mCurrentAltitudeTime) + "]" + ", Source [" + mCurrentAltitudeSource.toString() + "]" + ", Goodness[" + mAltitudeGoodness.toString() + "]";
        }

        return l_describe;
    }

    /**
     * Unlike the other log calls here, this one ignores the configured log level. It dereferences
     * mGpsAltitude and both blacklists without checks, relying on readFromFile having replaced
     * null ones.
     */
    public void logState() {
        String l_local = "ActiveLocationSearch: " + Boolean.toString(mActiveLocationSearch);
        l_local += "\nLastLocation: " + (lastLocation != null ? lastLocation.toString() : "NULL");
        l_local += "\nGpsAltitudeSearch: " + Boolean.toString(mGpsAltitudeSearch);
        l_local += "\nGpsAltitude: " + mGpsAltitude.describe();
        l_local += "\nWebElevationSearch: " + Boolean.toString(mWebElevationSearch);
        l_local += "\nWebElevationGoodness: " + mWebElevationGoodness.toString();
        l_local += "\nWebElevationDistance: " + String.format(Locale.US,"%.0f m", mWebElevationDistance);
        l_local += "\nWebElevationData: " + (mWebElevation != null ? mWebElevation.describe() : "NULL");
        l_local += "\nWebSourcesBlackList: " + mElevationSourcesBlackList.describe();
        l_local += "\nHgtTilesBlackList: " + mHgtTilesBlackList.describeEntries();
        l_local += "\n" + describePressure();
        l_local += "\nAirportSearch: " + Boolean.toString(mAirportSearch);
        l_local += "\nAirportSearchLocation: " + (mAirportSearchLocation != null ? mAirportSearchLocation.toString() : "NULL");
        l_local += "\n" + (airportCollection != null ? airportCollection.describe() : "NO AIRPORT MEASURE");
        l_local += "\nFails: " + mFails.describeFailures();
        l_local += "\nLocalizationStatus: " + mLocalizationStatus.toString();
        l_local += "\nLocalizationPermission: " + mLocalizationPermission.toString();
        l_local += "\nGpsWarning: " + Boolean.toString(mGpsWarning);
        l_local += "\nWarnings: " + mWarnings.toString();
        l_local += "\nPressureNeed: " + mPressureNeed.toString();
        l_local += "\nLocationNeed: " + mLocationNeed.toString();
        l_local += "\nWebElevationNeed: " + mWebElevationNeed.toString();
        l_local += "\nAirportUpdateNeed: " + mAirportUpdateNeed.toString();
        l_local += "\nGpsElevationNeed: " + mGpsElevationNeed.toString();
        l_local += "\nLocationNameNeed: " + mLocationNameNeed.toString();

        Log.d(logTag, l_local);
    }

    /**
     * Uses the same file name that loadInstance reads.
     */
    public void save() {
        saveToFile( "Status.bin" );
    }

	// Tabelle di supporto

	// Flag per ricercare la posizione
	public boolean mActiveLocationSearch = false;

    // Ultima misura della posizione
    public transient Location lastLocation = null;

    // Risultati
	// altitudine corrente
    public AltitudeSource mCurrentAltitudeSource = AltitudeSource.None;
    /**
     * These current-altitude fields are derived by updateCurrentAltitude; a NaN altitude with
     * source None means no usable altitude.
     */
    public Goodness mAltitudeGoodness = Goodness.Invalid;
    public float mCurrentAltitude = Float.NaN; // [m]
    public long mCurrentAltitudeTime = 0;

    // Nome della localita'
    public String mLocationName = "";

    // Ricerca del nome della localita' in corso
    public boolean mLocationNameSearch = false;
    // Coordinate della localita' a cui si riferisce il nome
    public transient Location locationNameLocation = null;

    // Richiesta di posizione
	// Misura del GPS
	public boolean mGpsAltitudeSearch = false;
	/**
	 * Not null after a load, since readFromFile recreates it; expireOldValues and updateLocation
	 * mark it stale by setting its goodness to Invalid rather than replacing it.
	 */
	public GpsAltimeter.GpsAltitude mGpsAltitude = new GpsAltimeter.GpsAltitude();

    // Misura dal web di servizio
    public boolean mWebElevationSearch = false;
    /**
     * Null when no web elevation is held; tryUpdateWebElevation clears it once the fix moves more
     * than 500 m away.
     */
    public ElevationWebService.ElevationData mWebElevation;
    public float mWebElevationDistance; // Distanza tra la posizione di misura dell'altitudine e l'ultima posizione valida
    /**
     * Set by updateWebElevationGoodness from accuracy and distance, and set to Invalid by
     * expireOldValues after 24 hours.
     */
    public Goodness mWebElevationGoodness = Goodness.Invalid;

    // elevation sources blacklist
    public ElevationWebService.BlackList mElevationSourcesBlackList = new ElevationWebService.BlackList();

    // hgt tiles blacklist
    public HgtRepo.BlackList mHgtTilesBlackList = new HgtRepo.BlackList();

	// Misura della pressione locale dal barometro
	private Boolean mBarometerPresent = null;
	/**
	 * Pressures in hPa, as printed by describePressure; getBestPressure prefers mSeaLevelPressure
	 * and uses mCorrectedPressure while sea level is NaN.
	 */
	public float mRawMeasuredPressure;
	public float mCorrectedPressure;
	public float mSeaLevelPressure = Float.NaN;
	/**
	 * Epoch milliseconds; getPressureAge subtracts it from now, so a value of 0 yields the whole
	 * time since the epoch.
	 */
	public long mPressureTime;
	public float mPressureTemperature = Float.NaN; // Solo per stampa
	public Goodness mPressureGoodness = Goodness.Invalid;

	// Richiesta di pressione all'aeroporto
	public boolean mAirportSearch = false;
	/**
	 * Transient and written by its own save call in saveToFile; after a load it stays null until
	 * getAirportCollection loads it.
	 */
	private transient AirportCollection airportCollection = null;
	public SerializableLocation mAirportSearchLocation = null;

    // Insuccessi
    public Fails mFails = new Fails(); // Fallimenti delle feature

    // Stato del servizio di localizzazione
    public LocalizationStatus mLocalizationStatus = LocalizationStatus.NoPermission; // Abilitazione del sistema di localizzazione
    public LocalizationPermission mLocalizationPermission = LocalizationPermission.None; // Permessi
	public boolean mGpsWarning = false;

    // Warning
	public EnumSet<Warning> mWarnings = EnumSet.noneOf(Warning.class); // Warning

    // Necessita' di aggiornamento delle misure
    public MeasureNeed mPressureNeed = MeasureNeed.Off;
    public MeasureNeed mLocationNeed = MeasureNeed.Off;
    public MeasureNeed mAirportUpdateNeed = MeasureNeed.Off;
    public MeasureNeed mWebElevationNeed = MeasureNeed.Off;
    public MeasureNeed mGpsElevationNeed = MeasureNeed.Off;
    public MeasureNeed mLocationNameNeed = MeasureNeed.Off;

    // Logging

	private static String logTag = Status.class.getSimpleName();
    public static String crashlyticsTag = "Log_Status";

    static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * Changing this makes existing saved files fail with InvalidClassException, which readFromFile
     * handles by starting from a fresh instance.
     */
    private static final long serialVersionUID = 9L;

	/**
	 * Volatile so a thread that sees a non-null value in getInstance also sees the fully built
	 * object.
	 */
	private static volatile Status instance;

	/**
	 * Loads at most once per attach: airportsAttached stays true even when load returns null, so a
	 * missing collection is not retried until the status is loaded again. Distances are refreshed
	 * from lastLocation right after loading.
	 */
	public synchronized void loadAirportCollection(){
        if( !airportsAttached ) {
            airportCollection = AirportCollection.load();
            if (airportCollection != null)
                airportCollection.updateDistances(lastLocation);
            airportsAttached = true;
        }
    }

    /**
     * Needs more than one entry in mAirportsWeatherData and triggers the lazy load on first use.
     */
    public boolean hasMultipleAirports(){
        AirportCollection l_airportCollection = getAirportCollection();
        return (l_airportCollection != null) && (l_airportCollection.mAirportsWeatherData.size() > 1);
    }

    /**
     * A newly constructed Status starts with airportsAttached true, so this returns null until
     * setAirportCollection is called.
     */
    public AirportCollection getAirportCollection(){
		if( !airportsAttached ){
			loadAirportCollection();
		}
		return airportCollection;
	}
	
	/**
	 * Returns 24 hours when no named location exists, the same value getLastLocationAge uses for a
	 * missing fix.
	 */
	public long getLocationNameAge(){
		if(locationNameLocation != null){
			return System.currentTimeMillis() - locationNameLocation.getTime();
		}
		return 24 * 60 * 60 * 1000;
	}
	
	/**
	 * Checks run in order: an active failure block gives Ok, a missing location Needed, age over
	 * 10 minutes Needed, and a move of more than 500 m Usefull. updateLocation refreshes the time
	 * of a name within 500 m, so the age test fires only while no nearby fixes arrive.
	 */
	public MeasureNeed getLocationNameNeed(){
        if(mFails.mLocationNameFail.isFailing())
            return MeasureNeed.Ok;

		if( locationNameLocation == null ){
			return MeasureNeed.Needed;
		}
		long l_age = System.currentTimeMillis() - locationNameLocation.getTime();
		// Necessarietà crescente dopo 10 minuti di ritardo
		if( l_age > 10 * 60 * 1000L ){
			return MeasureNeed.Needed;
		} 
		// Utilita crescente dopo un cambio di postazione di 500m
		if( (lastLocation != null) && (locationNameLocation.distanceTo(lastLocation) > 500) ){
			return MeasureNeed.Usefull;
		}
		return MeasureNeed.Ok;
	}
    /**
     * Returns 0 when no collection is available.
     */
    public long getAirportReadingTime(){
        AirportCollection l_airportCollection = getAirportCollection();
        return l_airportCollection == null ? 0 : l_airportCollection.mReadingTime;
    }

    /**
     * NaN when there is no collection or no current weather data.
     */
    public float getAirportPressure(){
        AirportCollection l_airportCollection = getAirportCollection();
        if( l_airportCollection != null ){
            WeatherData l_weatherData = l_airportCollection.getCurrentWeatherData();
            if( l_weatherData != null ){
                return l_weatherData.getSelectedPressure();
            }
        }
        return Float.NaN;
    }
    public AirportCollection.AirportWeatherData getAirportWeatherData(){
        AirportCollection l_airportCollection = getAirportCollection();
        return l_airportCollection != null ? l_airportCollection.mCurrentAirportData : null;
    }
    public WeatherData getWeatherData(){
        AirportCollection l_airportCollection = getAirportCollection();
        return l_airportCollection != null ? l_airportCollection.getCurrentWeatherData() : null;
    }
	/**
	 * 24 hours when no fix exists, so age tests treat a missing fix as stale.
	 */
	public long getLastLocationAge(){
		if( lastLocation != null){
			return System.currentTimeMillis() - lastLocation.getTime();
		} else {
			return 24 * 60 * 60 * 1000;
		}
	}
	/**
	 * 10,000 m when either location is missing. In single-airport mode getAirportMeasureNeed
	 * compares against 500 m, so this counts as far; in multiple-airport mode the limit is 10,000
	 * m and 10,000 is not greater, so it does not.
	 */
	public float getAirportSearchDistance(){
		if((mAirportSearchLocation != null) && (lastLocation != null) ){
			return mAirportSearchLocation.distanceToLocation(lastLocation);
		}
		return 10000.f;
	}
	/**
	 * Example with airports enabled in single-airport mode: a reading 20 minutes old taken 800 m
	 * away gives Needed, being over 15 minutes and 500 m; the same reading 200 m away gives Ok
	 * until it passes 30 minutes. In multiple-airport mode it is Needed while the collection lacks
	 * multiple airports.
	 */
	public MeasureNeed getAirportMeasureNeed(boolean p_airportIsEnabled){
        if(mFails.mWebAirportFail.isFailing())
            return MeasureNeed.Ok;

        // Called for its side effect of loading the collection; the field is read directly
        // afterwards.
        getAirportCollection();

		if( airportCollection == null ){
			return MeasureNeed.Needed;
		}
		long l_age = airportCollection.getReadingAge();
		float l_distance = getAirportSearchDistance();

        boolean l_multipleAirports = Settings.getInstance().isMultipleAirports();
		float l_minDist = l_multipleAirports ? 10000 : 500;

		// Necessarietà crescente dopo 30 minuti di ritardo o dopo 15 minuti e la distanza minima
		if( p_airportIsEnabled ){
			if( l_age > 30 * 60 * 1000L || (l_distance > l_minDist && l_age > 15 * 60 * 1000L) ){
				return MeasureNeed.Needed;
			}

            if( l_multipleAirports && !airportCollection.mMultipleAirports ){
                return MeasureNeed.Needed;
            }

         // Utilità della misura, solo quando l'aeroporto non è attivo
		} else {
            // With airports disabled the result never exceeds Usefull, which it reaches after 30
            // minutes.
            if( l_age > 30 * 60 * 1000L ){
                return MeasureNeed.Usefull;
            }
        }

		return MeasureNeed.Ok;
	}
	
	/**
	 * Airport replaces the sensor only with strictly better goodness. A sensor that is Accurate
	 * and has a 3-hour trend keeps Sensor, since Airport can at best tie. Without the trend the
	 * sensor is capped at Approximated, so airport weather under an hour old with its own 3-hour
	 * trend, rated Accurate, wins. With no sensor, any airport weather beats Invalid.
	 */
	public PressureSource getPressureSource(){
		PressureSource l_source = PressureSource.None;
		Settings l_settings = Settings.getInstance();
		Status.Goodness l_dataGoodness = Status.Goodness.Invalid;
	
		if( l_settings.isSensorEnabled() && hasBarometer()  ) {
			l_source = PressureSource.Sensor;
			l_dataGoodness = mPressureGoodness;
			// Without a 3 hour trend, the sensor's goodness is capped at Approximated.
			if ( Float.isNaN(PressureStats.getInstance().getTrend3h()) ){
				l_dataGoodness = Status.Goodness.min(l_dataGoodness, Status.Goodness.Approximated);
			}
		}
		if( l_settings.isAirportEnabled() ) {
            AirportCollection.AirportWeatherData l_airportData = this.getAirportWeatherData();
			WeatherData l_weather = l_airportData != null ? l_airportData.getLatestWeather() : null;
			if( l_weather != null) {
				Status.Goodness l_measureGoodness = (l_weather.getAge() < 60 * 60 * 1000L && !Float.isNaN(l_airportData.m_3hTrend)) ?
						Status.Goodness.Accurate : Status.Goodness.Approximated;
				if (l_measureGoodness.compareTo(l_dataGoodness) > 0) {
					l_source = PressureSource.Airport;
				}
			}
		}
		
		return l_source;
	}
	public long getPressureAge(){
		return System.currentTimeMillis() - mPressureTime;
	}
	/**
	 * The sensor case follows the same rule as getBestPressure, sea level first and corrected
	 * pressure while sea level is NaN.
	 */
	public float getPressure(PressureSource p_source){
		float l_ret = Float.NaN;
		switch( p_source ){
			case None:
				break;
			case Airport:
				l_ret = getAirportPressure();
				break;
			case Sensor:
				l_ret = !Float.isNaN(mSeaLevelPressure) ? mSeaLevelPressure : mCorrectedPressure;
				break;
		}
		return l_ret;
	}
	public float getBestPressure(){
        return !Float.isNaN(mSeaLevelPressure) ? mSeaLevelPressure : mCorrectedPressure;
	}
	
	/**
	 * Queries SensorManager only while mBarometerPresent is null; the result is serialized with
	 * the status, so later loads skip the query.
	 */
	public void detectBarometer(){
		if( mBarometerPresent == null ) {
			Context context = ARLabsApp.getAppContext();
			SensorManager mSensorManager = (SensorManager)context.getSystemService(android.content.Context.SENSOR_SERVICE);
			Sensor mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			if(mPressureSensor != null)
				mBarometerPresent = true;
			else
				mBarometerPresent = false;
		}
	}
	
	/**
	 * Detects on first use, so the returned Boolean is set before it is unboxed.
	 */
	public boolean hasBarometer(){
		if( mBarometerPresent == null ){
			detectBarometer();
		}
		return mBarometerPresent;
	}
	
	/**
	 * Null never updates and a missing stored fix always updates, even without force. Otherwise
	 * any one of these is enough: the new fix is within 50 m accuracy and more than 2 seconds
	 * newer, it has better accuracy, the stored fix is at least 10 minutes old, or it moved
	 * farther than the new fix's accuracy.
	 */
	public boolean shouldUpdateLocation(Location p_location, boolean p_forceUpdate){
		if( p_location == null) {
			return false;
		}

		boolean l_goodAccurate = p_location.getAccuracy() <= 50;
		long l_now = System.currentTimeMillis();
		long l_timeBetweenMeasures = 24 * 60 * 60 * 1000L;
		if( lastLocation != null ){
			l_timeBetweenMeasures = p_location.getTime() - lastLocation.getTime();
		}
		if( lastLocation == null ){
			return true;
		}
		long l_lastLocationAge = l_now - lastLocation.getTime();
		// True while the stored fix is younger than 10 minutes, so !l_oldLocation below means at
		// least 10 minutes old.
		boolean l_oldLocation = l_lastLocationAge < 10 * 60 * 1000L;
		float l_distance = p_location.distanceTo( lastLocation);
		boolean l_betterAccuracy = p_location.getAccuracy()<lastLocation.getAccuracy();
		
		boolean l_update = (l_goodAccurate && l_timeBetweenMeasures > 2 * 1000L) || l_betterAccuracy || !l_oldLocation || l_distance > p_location.getAccuracy();
		// Without force the stored fix must also be at least 20 minutes old, and such a fix
		// already meets the 10-minute term, so the result depends on age alone. Example: 25
		// minutes old gives true, 5 minutes old gives false whatever the accuracy.
		if( !p_forceUpdate )
			l_update = l_update && l_lastLocationAge >= 20 * 60 * 1000L;
		
		if(l_update && Settings.getInstance().getLogLevel().isMediumOrAbove()){
			// The time gap prints as minutes and two-digit seconds, e.g. 125,000 ms prints as
			// 2m05s.
			Log.d(logTag, String.format("Location to update (at %d m.) newer by %dm%02ds", 
					(int)l_distance,
					l_timeBetweenMeasures / (60 * 1000L), //mm
					(l_timeBetweenMeasures / 1000L) % 60 //ss
					));
		}
		
		return l_update;
	}

    // Gestione dell'aeroporto in cache
    private transient boolean airportsAttached = true; // false dopo la deserializzazione: la collezione va ricaricata
}
