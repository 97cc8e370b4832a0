/*
 * Stores weather readings for a set of airports, picks which airport's data is current, and saves
 * the whole collection to an app-private file. Each AirportWeatherData pairs an AirportData with a
 * WeatherData list that the searches assume is ordered oldest first. It merges fresh readings into
 * that list, drops readings older than seven days, interpolates temperature and fits pressure
 * trends. The collection holds active airports and a second list of airports missing from the
 * latest fetch, so their history survives if they come back. merge and updateDistances end in
 * updateCurrentAirport, which keeps a user's choice or falls back to findBestAirport. Persistence
 * uses custom writeObject/readObject, whose field order must stay identical.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.selrovio.barometer.Status.Goodness;
import com.selrovio.utils.ARLabsApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class AirportCollection implements Serializable {

    private static String logTag = "AirportCollection";

    /**
     * Identity and position of one airport; mElevation NaN means unknown, and mDistance -1 means
     * no device location has been applied yet.
     */
    public static class AirportData implements Serializable {
        private static final long serialVersionUID = 0L;
        public String mICAO = "";
        public String mFullname = "";   // Full city and airport name
        public float mLatitude;
        public float mLongitude;
        public float mElevation = Float.NaN;
        /**
         * Distance in metres from the device, or -1 when unknown; distanceComparator sorts -1
         * ahead of every measured distance.
         */
        public float mDistance = -1.0f;

        AirportData() {
        }

        AirportData(String icao, String fullname, float latitude, float longitude, float elevation) {
            mICAO = icao;
            mFullname = fullname;
            mLatitude = latitude;
            mLongitude = longitude;
            mElevation = elevation;
            mDistance = -1.0f;
        }

        /**
         * Sets mDistance from the device location, or resets it to -1 for a null location.
         * Example: 5000 m from the airport with a 30 m accuracy radius gives 5030.
         */
        void updateDistance(final Location location) {
            if (location != null) {
                // The accuracy of the location is added to the distance.
                float result[] = new float[1];

                // A one-element array receives only the distance; Location.distanceBetween fills
                // bearings only into longer arrays.
                Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), result);
                mDistance = result[0];
                if (location.hasAccuracy()) {
                    mDistance += location.getAccuracy();
                }
            } else {
                mDistance = -1.0f;
            }
        }

        /**
         * Field order here must match readFrom exactly, since the stream carries no field names.
         */
        public void writeTo(ObjectOutputStream stream) throws IOException {
            stream.writeUTF(mICAO);
            stream.writeUTF(mFullname);
            stream.writeFloat(mLatitude);
            stream.writeFloat(mLongitude);
            stream.writeFloat(mElevation);
            stream.writeFloat(mDistance);
        }

        public void readFrom(ObjectInputStream stream) throws IOException {
            mICAO = stream.readUTF();
            mFullname = stream.readUTF();
            mLatitude = stream.readFloat();
            mLongitude = stream.readFloat();
            mElevation = stream.readFloat();
            mDistance = stream.readFloat();
        }
    }

    /**
     * One airport with its readings; mReadingTime is the reference "now" that getRecentWeatherData
     * measures ages from.
     */
    public static class AirportWeatherData implements Serializable {
        private static final long serialVersionUID = 2L;

        /**
         * The no-argument form (Invalid, NaN) is what interpolateTemperature returns when nothing
         * usable is found.
         */
        public static class TemperatureEstimate {
            Status.Goodness goodness = Status.Goodness.Invalid;
            float temperatureK = Float.NaN;

            public TemperatureEstimate() {
            }

            public TemperatureEstimate(Status.Goodness goodness, float tempK) {
                this.goodness = goodness;
                this.temperatureK = tempK;
            }
        }

        /**
         * Built lazily by updateTrends from the airport coordinates and never written by writeTo,
         * so it stays null after loading until updateTrends runs; addRegressionPoint then uses a
         * tide of 0.
         */
        private PressureTideModel mTideCalculator = null;
        public long mReadingTime;
        /**
         * Pressure change per hour from computeTrend, NaN when not enough data; both trends are
         * saved with the readings.
         */
        public float m_3hTrend = Float.NaN;
        public float m_12hTrend = Float.NaN;
        public AirportData mAirport = null;
        /**
         * Left null by the default constructor; readFrom or mergeFrom assigns it, and the other
         * methods dereference it.
         */
        public ArrayList<WeatherData> mWeatherData;

        AirportWeatherData() {
        }

        @Override
        public String toString() {
            return mAirport.mFullname;
        }

        /**
         * Returns the newest entry's getAge(), or the current epoch time when empty, which
         * findBestAirport then rates as not within two hours.
         */
        public long getLatestTimestamp() {
            if (mWeatherData.isEmpty()) {
                return System.currentTimeMillis();
            }
            return mWeatherData.get(mWeatherData.size() - 1).getAge();
        }

        /**
         * 0 for an empty list, so an empty airport counts as the oldest in updateCurrentAirport's
         * comparison.
         */
        public long getLatestMeasureTime() {
            if (mWeatherData.isEmpty()) {
                return 0;
            }
            return mWeatherData.get(mWeatherData.size() - 1).mMeasureTime;
        }

        /**
         * Interpolate temperature
         * @param when measure time milliseconds
         * @param maxGap maximum distance in milliseconds of a usable measure from the requested time
         */
        public TemperatureEstimate interpolateTemperature(long when, long maxGap) {
            if (mWeatherData.isEmpty()) {
                return new TemperatureEstimate();
            }
            // Find the measures just before and just after the requested time
            int indexAfter; // First after
            int indexBefore;    // First before

            // Scanning back from the end stops at the first entry with mMeasureTime >= when, so
            // indexAfter is that entry and indexBefore the one before it; indexBefore is -1 when
            // every reading is at or after when.
            indexAfter = mWeatherData.size();
            while (indexAfter > 0 && mWeatherData.get(indexAfter-1).mMeasureTime >= when) {
                --indexAfter;
            }
            if (indexAfter >= mWeatherData.size() ) {
                // All available measures are before the requested time
                indexAfter = -1;
                indexBefore = mWeatherData.size() - 1;
            } else {
                indexBefore = indexAfter - 1;
            }

            // Search virtual temperature for both the points and interpolate based on timestamps...

            float temperature;
            float virtualBefore, virtualAfter;
            long gapBefore, gapAfter;
            // -1 marks "no usable reading"; it fails the > 200 K checks below, so a side with no
            // reading or too large a gap drops out.
            virtualAfter = gapAfter = -1;
            virtualBefore = gapBefore = -1;
            if (indexBefore >=0) {
                gapBefore = when - mWeatherData.get(indexBefore).mMeasureTime;
                // The gap must be strictly less than maxGap; a reading exactly maxGap away is
                // ignored.
                if (gapBefore < maxGap) {
                    virtualBefore = mWeatherData.get(indexBefore).mTemperatureK;
                }
            }
            if (indexAfter >= 0) {
                gapAfter = mWeatherData.get(indexAfter).mMeasureTime - when;
                if (gapAfter < maxGap) {
                    virtualAfter = mWeatherData.get(indexAfter).mTemperatureK;
                }
            }

            // Goodness stays Invalid and the temperature NaN when neither side is usable; a
            // reading only after when counts as Accurate, one only before it as Approximated.
            Goodness goodness = Goodness.Invalid;

            if (virtualBefore > 200 && virtualAfter > 200) {
                float totalGap = gapBefore + gapAfter;
                // The nearer reading weighs more. Example: 280 K 10 min before and 290 K 30 min
                // after give 280*0.75 + 290*0.25 = 282.5 K. gapBefore is always positive here, so
                // totalGap is never zero; when when equals a reading time, gapAfter is 0 and that
                // reading is returned unchanged.
                temperature = virtualBefore * (1.0f - ((float)gapBefore / totalGap)) + virtualAfter * (1.0f - ((float)gapAfter / totalGap));
                goodness = Goodness.Accurate;
            } else if (virtualAfter > 200) {    // Temperatures of 200 K or lower are treated as invalid
                temperature = virtualAfter;
                goodness = Goodness.Accurate;
            } else if (virtualBefore > 200) {
                temperature = virtualBefore;
                goodness = Goodness.Approximated;
            } else {
                temperature = Float.NaN;
            }

            // Apply tropospheric lapse rate correction from the airport elevation
            if (!Float.isNaN(temperature) && !Float.isNaN(mAirport.mElevation)) {
                // Adds 6.5 K per km of elevation; an airport at 300 m gains 1.95 K.
                temperature = (float) (temperature + 0.0065 * mAirport.mElevation); // Assume elevation to be at seal level
            }

            return new TemperatureEstimate(goodness, temperature);
        }

        /**
         * Both windows use a 3 h extension: the 3 h trend needs data reaching 1.5 h back, and the
         * 12 h trend data reaching 6 h back (see computeTrend).
         */
        public void updateTrends() {
            if (mTideCalculator == null) {
                mTideCalculator = new PressureTideModel(mAirport.mLatitude, mAirport.mLongitude);
            }

            m_3hTrend = computeTrend(3 * 3600 * 1000L, 3 * 3600 * 1000L);
            m_12hTrend = computeTrend(12 * 3600 * 1000L, 3 * 3600 * 1000L);
        }

        /**
         * Readings with NaN or non-positive pressure are skipped; x is the epoch time in ms and y
         * the pressure minus the modelled tide, so the slope excludes the tidal swing.
         */
        private void addRegressionPoint(SimpleRegression regression, WeatherData data) {
            float pressure = data.getSelectedPressure();
            if (!Float.isNaN(pressure) && pressure > 0) {
                double time = data.mMeasureTime;
                double tide = mTideCalculator != null ? mTideCalculator.computeTide(time) : 0.0;
                regression.addData(time, pressure - tide);
            }
        }

        /**
         * Takes readings from the last range ms, requiring them to reach at least range/2 back,
         * with one older reading allowed up to rangeMin beyond the window. It fits a least-squares
         * line and returns its slope per hour.
         */
        private float computeTrend(long range, long rangeMin) {
            float trend;
            long wantedDataTime;

            // Data must cover at least half of the range
            wantedDataTime = range / 2;

            List<WeatherData> data = getRecentWeatherData(range, wantedDataTime, rangeMin);
            if (data.size() < 2) {
                trend = Float.NaN;
            } else {
                SimpleRegression regression = new SimpleRegression(true);
                trend = Float.NaN;
                // The trend is only computed when Settings reports sensor correction; otherwise it
                // stays NaN. SimpleRegression gives a NaN slope when fewer than two points were
                // added.
                if (Settings.getInstance().isSensorCorrected()) {
                    for (WeatherData d : data) {
                        addRegressionPoint(regression, d);
                    }
                    // Example: a slope of 1e-6 per ms becomes 3.6 per hour.
                    trend = (float) regression.getSlope() * 3600000.0f;   // Convert slope from per millisecond to per hour
                }
            }
            return trend;
        }

        /**
         * Prefers the 3 h trend and falls back to the 12 h one, which may also be NaN.
         */
        public float getTrend() {
            if (!Float.isNaN(m_3hTrend)) {
                return m_3hTrend;
            }
            return m_12hTrend;
        }

        /**
         * Returns a subList view of the newest readings, backed by mWeatherData and only valid
         * until that list is structurally changed. Lists with fewer than two entries always give
         * an empty result. Example: reading time 12:00, maxAge 3 h, minAge 1.5 h, range 3 h,
         * readings 08:30, 10:45, 11:30. The first loop keeps 10:45 and 11:30. Since 10:45 is newer
         * than 10:30 and 08:30 is within 06:00, 08:30 is added. All three are returned.
         */
        public List<WeatherData> getRecentWeatherData(long maxAge, long minAge, long range) {
            int shiftLeft = mWeatherData.size();

            if (shiftLeft > 1) {
                long maxAgeTs = mReadingTime - maxAge;
                long minAgeTs = mReadingTime - minAge;

                // Moves left over every reading no older than maxAge; stops at the first older
                // one, relying on ascending order.
                while (shiftLeft > 0) {
                    long d = mWeatherData.get(shiftLeft-1).mMeasureTime;
                    if (d >= maxAgeTs) {
                        --shiftLeft;
                    } else {
                        break;
                    }
                }
                // If the kept readings do not reach minAge back, one older reading is taken when
                // it lies within maxAge + range.
                if (shiftLeft>0 && shiftLeft < mWeatherData.size()) {
                    if (mWeatherData.get(shiftLeft).mMeasureTime > minAgeTs && mWeatherData.get(shiftLeft-1).mMeasureTime > (maxAgeTs - range)) {
                        --shiftLeft;
                    }
                }
                // The oldest kept reading must be at least minAge old, otherwise the result is
                // empty.
                if (shiftLeft<mWeatherData.size() && mWeatherData.get(shiftLeft).mMeasureTime > minAgeTs) {
                    shiftLeft = mWeatherData.size();
                }
                if (shiftLeft < mWeatherData.size() && (mReadingTime - mWeatherData.get(shiftLeft).mMeasureTime) < minAge) {
                    shiftLeft = mWeatherData.size();
                }
            }

            return mWeatherData.subList(shiftLeft, mWeatherData.size());
        }

        /**
         * Remove old data (not recent enough) and import new data
         * @param newData new weather data
         */
        public void mergeFrom(AirportWeatherData newData) {
            // Nothing changes when the new data has no airport or no readings, so the old airport
            // and reading time stay.
            if (newData.mAirport == null || newData.mWeatherData.isEmpty()) {
                return;
            }
            // Old readings are only kept when both sides describe the same ICAO code; a different
            // code adopts the new list as is.
            boolean replaceOldData = mAirport.mICAO.compareTo(newData.mAirport.mICAO) == 0;
            mReadingTime = newData.mReadingTime;
            // The AirportData object itself is replaced, so distance and names come from newData.
            mAirport = newData.mAirport;

            try {
                if (!replaceOldData) {
                    mWeatherData = newData.mWeatherData;
                } else {

                    // Old readings kept run from the first one within the last seven days up to,
                    // but not including, the first one at or after newData's first reading.
                    // Example: old readings 8 d, 2 d and 1 h old and a first new reading 30 min
                    // old keep the 2 d and 1 h readings. An old reading 10 min old would be
                    // dropped in favour of the new data.
                    long oldestTimestamp = System.currentTimeMillis() - 7 * 24 * 3600 * 1000l;
                    long newestTimestamp = newData.mWeatherData.get(0).mMeasureTime;
                    int indexBegin;
                    int mergeLimit;
                    int indexEnd;

                    indexBegin = mWeatherData.size();
                    if (indexBegin > 0 && mWeatherData.get(0).mMeasureTime >= oldestTimestamp) {
                        indexBegin = 0;
                    }

                    while (indexBegin > 0 && mWeatherData.get(indexBegin - 1).mMeasureTime >= oldestTimestamp) {
                        --indexBegin;
                    }
                    mergeLimit = indexBegin;

                    // Keep old measures only up to the first new measure
                    while (mergeLimit < mWeatherData.size() && mWeatherData.get(mergeLimit).mMeasureTime < newestTimestamp) {
                        ++mergeLimit;
                    }

                    indexEnd = mergeLimit;

                    // No old measure to keep
                    if (indexEnd <= indexBegin) {
                        mWeatherData = newData.mWeatherData;
                    } else {
                        // newData's list is not copied: it gets the kept old readings prepended
                        // and becomes this object's list, so both objects share it afterwards.
                        ArrayList<WeatherData> result = newData.mWeatherData;
                        result.addAll(0, mWeatherData.subList(indexBegin, indexEnd));
                        mWeatherData = result;
                    }
                }

                long maxTime;
                maxTime = mWeatherData.isEmpty() ? 0 : (mWeatherData.get(mWeatherData.size() - 1).mMeasureTime);
                // The reading time is raised to the newest measurement when that is later than the
                // reported reading time.
                if (maxTime > mReadingTime) {
                    mReadingTime = maxTime;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                mWeatherData = newData.mWeatherData;
            }
        }

        /**
         * Removes the leading readings older than seven days and returns true only if readings
         * remain afterwards; merge drops other-airport entries for which this returns false.
         */
        public boolean pruneOldData() {
            long earliestTimestamp = System.currentTimeMillis() - 7 * 24 * 3600 * 1000l;
            int shiftLef;

            int dataSize = mWeatherData.size();
            shiftLef = 0;

            while (shiftLef < dataSize) {
                if (mWeatherData.get(shiftLef).mMeasureTime < earliestTimestamp) {
                    ++shiftLef;
                } else {
                    break;
                }
            }
            if (shiftLef == 0) {
                return dataSize != 0;
            }
            if (shiftLef == dataSize) {
                mWeatherData.clear();
                return false;
            }

            mWeatherData.subList(0, shiftLef).clear();
            return true;
        }

        public void setAirport(AirportData data) {
            mAirport = data;
        }

        public WeatherData getLatestWeather() {
            if (mWeatherData.isEmpty()) {
                return null;
            }
            return mWeatherData.get(mWeatherData.size() - 1);
        }

        /**
         * Write airport weather data to the stream
         */
        public void writeTo(ObjectOutputStream stream) throws IOException {
            stream.writeLong(mReadingTime);
            // A null airport is replaced in place by an empty AirportData, so the stream always
            // holds an airport record for readFrom.
            mAirport = mAirport != null ? mAirport : new AirportData();
            mAirport.writeTo(stream);
            int size;
            // A null list is written as zero readings; the order of fields must match readFrom.
            size = mWeatherData != null ? mWeatherData.size() : 0;
            stream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                WeatherData w = mWeatherData.get(i);
                w.writeData(stream);
            }
            stream.writeFloat(m_3hTrend);
            stream.writeFloat(m_12hTrend);
        }

        /**
         * Rebuilds airport and readings from the stream and restores the saved trends without
         * recomputing them; the tide model is not restored.
         */
        public void readFrom(ObjectInputStream stream) throws IOException {
            int size;
            mReadingTime = stream.readLong();
            mAirport = new AirportData();
            mAirport.readFrom(stream);
            size = stream.readInt();
            mWeatherData = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                WeatherData weatherData = new WeatherData();
                weatherData.readData(stream);
                mWeatherData.add(weatherData);
            }

            m_3hTrend = stream.readFloat();
            m_12hTrend = stream.readFloat();
        }

        public String describe() {
            // Distance is printed in km, so an unknown distance of -1 shows as -0.0 Km.
            String air = String.format(Locale.US, "%s - %s (at %s, elevation %.0f m)",
                    mAirport.mICAO,
                    mAirport.mFullname,
                    String.format(Locale.US, "%.1f Km", mAirport.mDistance / 1000),
                    mAirport.mElevation);

            String lastMeasure = "";
            if (mWeatherData.isEmpty()) {
                lastMeasure = "NO MEASURE";
            } else {
                lastMeasure = mWeatherData.get(mWeatherData.size() - 1).format();
            }

            air = air + "\n    " + lastMeasure;

            return air;
        }

    }

    /**
     * Ascending by airport distance; an unknown distance (-1) sorts first. Used by sortByDistance
     * and by the order check in updateDistances.
     */
    static final Comparator<AirportWeatherData> distanceComparator = new Comparator<AirportWeatherData>() {
        @Override
        public int compare(AirportWeatherData d1, AirportWeatherData d2) {
            return Float.compare(d1.mAirport.mDistance, d2.mAirport.mDistance);
        }
    };

    private static final long serialVersionUID = 2L;

    /**
     * Active airports; mCurrentAirportData must be one of these instances, and the list is
     * reordered by distance on merges without keepDataBegin and when updateDistances finds it out
     * of order.
     */
    public ArrayList<AirportWeatherData> mAirportsWeatherData = new ArrayList<>();
    /**
     * Airports absent from the latest fetch; their readings are kept for merging if they return,
     * until pruneOldData leaves them empty.
     */
    public ArrayList<AirportWeatherData> mOtherAirportsWeatherData = new ArrayList<>();

    public int mRangeHours;
    public boolean mMultipleAirports;
    public long mReadingTime;
    /**
     * Null means automatic selection; selectAirport sets it, and readObject can restore an empty
     * string, which still counts as a user selection.
     */
    public String mUserSelectedIcao = null;
    public long mWeatherUserSelectionTime = 0;  // Time when mCurrentAirportData was selected by user!

    /**
     * Compared by reference, not by ICAO code, in getCurrentAirportIndex, describe and
     * updateCurrentAirport.
     */
    public AirportWeatherData mCurrentAirportData = null;

    /**
     * Returns a new list holding the same objects, skipping null entries and those without an
     * airport or name.
     */
    public ArrayList<AirportWeatherData> getNamedAirports() {
        ArrayList<AirportWeatherData> result = new ArrayList<>();
        for (int i = 0; i < mAirportsWeatherData.size(); ++i) {
            AirportWeatherData weatherData = mAirportsWeatherData.get(i);
            if (weatherData != null && weatherData.mAirport != null && weatherData.mAirport.mFullname != null) {
                result.add(weatherData);
            }
        }
        return result;
    }

    /**
     * Searches only the active list with an exact, case-sensitive ICAO match; returns null if
     * none.
     */
    public AirportWeatherData findAirport(String icao) {
        for (int i = 0; i < mAirportsWeatherData.size(); ++i) {
            AirportWeatherData weatherData = mAirportsWeatherData.get(i);
            if (weatherData != null && weatherData.mAirport != null && weatherData.mAirport.mICAO != null) {
                if (weatherData.mAirport.mICAO.compareTo(icao) == 0) {
                    return weatherData;
                }
            }
        }
        return null;
    }

    private AirportWeatherData findOtherAirport(String icao) {
        ArrayList<AirportWeatherData> result = new ArrayList<AirportWeatherData>();
        for (int i = 0; i < mOtherAirportsWeatherData.size(); ++i) {
            AirportWeatherData d = mOtherAirportsWeatherData.get(i);
            if (d != null && d.mAirport != null && d.mAirport.mICAO != null) {
                if (d.mAirport.mICAO.compareTo(icao) == 0) {
                    return d;
                }
            }
        }
        return null;
    }


    public int getAirportCount() {
        return mAirportsWeatherData.size();
    }

    /**
     * Identity search for the current airport; returns -1 when none is set or the instance is no
     * longer in the active list. writeObject stores this index.
     */
    public int getCurrentAirportIndex() {
        int index = -1;
        if (mCurrentAirportData != null) {
            if (index < 0) {
                index = 0;
                int length = mAirportsWeatherData.size();
                while (index < length && mCurrentAirportData != mAirportsWeatherData.get(index)) {
                    ++index;
                }
                if (index >= length) {
                    index = -1;
                }
            }
        }
        return index;
    }

    public WeatherData getCurrentWeatherData() {
        if (mCurrentAirportData != null) {
            return mCurrentAirportData.getLatestWeather();
        }
        return null;
    }

    /**
     * Moves an airport into the other list, merging its readings into an existing entry with the
     * same ICAO code instead of adding a duplicate.
     */
    private void addOrMerge(AirportWeatherData data) {
        AirportWeatherData existingMatch;
        existingMatch = findOtherAirport(data.mAirport.mICAO);
        if (existingMatch != null) {
            existingMatch.mergeFrom(data);
        } else {
            mOtherAirportsWeatherData.add(data);
        }
    }

    /**
     * Select the airport with the most recent weather data; among equally good ones
     * the nearest is preferred.
     */
    private AirportWeatherData findBestAirport() {
        Goodness bestGoodness = Goodness.Invalid;
        AirportWeatherData bestAirport = null;

        for (ListIterator<AirportWeatherData> it = mAirportsWeatherData.listIterator(); it.hasNext(); ) {
            AirportWeatherData airport = it.next();

            // 7,200,000 ms is two hours. An empty airport returns the current epoch time here and
            // so is always rated Approximated.
            Goodness currentGoodness = airport.getLatestTimestamp() < 7200000 ? Goodness.Accurate : Goodness.Approximated;

            // A later airport wins when its Goodness is later in the enum's declaration order, or
            // equal and strictly nearer. Ties keep the earlier one, so list order decides them,
            // and an unknown distance of -1 counts as nearest. Returns null for an empty list.
            if (bestAirport == null || currentGoodness.compareTo(bestGoodness) > 0 ||
                    (bestGoodness == currentGoodness && airport.mAirport.mDistance < bestAirport.mAirport.mDistance)
                    ) {
                bestAirport = airport;
                bestGoodness = currentGoodness;
            }
        }

        return bestAirport;
    }

    /**
     * Load the saved airport collection, or null if none is available
     */
    public static AirportCollection load() {
        AirportCollection result = null;

        try {
            Context context = ARLabsApp.getAppContext();

            // A missing file yields null without touching Crashlytics.
            if (!Arrays.asList(context.fileList()).contains("AirportCollection.bin")) {
                return null;
            }

            FileInputStream inputStream = context.openFileInput("AirportCollection.bin");

            try {
                ObjectInputStream s = new ObjectInputStream(inputStream);
                // readObject goes through the private readObject below.
                result = (AirportCollection) s.readObject();
            } finally {
                inputStream.close();
            }
        } catch (InvalidClassException ex) {
            result = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return result;
    }

    private void sortByDistance() {
        Collections.sort(mAirportsWeatherData, distanceComparator);
    }


    /**
     * Must read fields in exactly the order writeObject writes them. Neither side uses default
     * serialization, so the field list lives only in these two methods.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        int indexCurrentWeatherData;

        mReadingTime = stream.readLong();
        mRangeHours = stream.readInt();
        mMultipleAirports = stream.readBoolean();
        int size;
        size = stream.readInt();
        mAirportsWeatherData = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            AirportWeatherData data = new AirportWeatherData();
            data.readFrom(stream);
            mAirportsWeatherData.add(data);
        }
        size = stream.readInt();
        mOtherAirportsWeatherData = new ArrayList<>(size);
        for (int i=0; i<size; ++i) {
            AirportWeatherData data = new AirportWeatherData();
            data.readFrom(stream);
            mOtherAirportsWeatherData.add(data);
        }

        // Length -1 means null, 0 an empty string with no UTF payload, and a positive value a
        // following UTF string.
        int length = stream.readInt();
        mUserSelectedIcao = null;
        if (length == 0) {
            mUserSelectedIcao = new String();
        } else if (length > 0) {
            mUserSelectedIcao = stream.readUTF();
        }

        mWeatherUserSelectionTime = stream.readLong();
        mCurrentAirportData = null;
        indexCurrentWeatherData = stream.readInt();
        // The current airport is restored by its index in the active list; -1 or an out-of-range
        // index leaves it null.
        if (indexCurrentWeatherData >= 0 && indexCurrentWeatherData < mAirportsWeatherData.size()) {
            mCurrentAirportData = mAirportsWeatherData.get(indexCurrentWeatherData);
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeLong(mReadingTime);
        stream.writeInt(mRangeHours);
        stream.writeBoolean(mMultipleAirports);

        int size = mAirportsWeatherData.size();
        stream.writeInt(size);
        for (int i=0; i<size; ++i) {
            AirportWeatherData weatherData = mAirportsWeatherData.get(i);
            weatherData.writeTo(stream);
        }
        size = mOtherAirportsWeatherData.size();
        stream.writeInt(size);
        for (int i=0; i<size; ++i) {
            AirportWeatherData weatherData = mOtherAirportsWeatherData.get(i);
            weatherData.writeTo(stream);
        }

        int length;

        // Writes -1 for null; writeUTF is skipped for an empty string, matching readObject's 0
        // case.
        length = mUserSelectedIcao != null ? mUserSelectedIcao.length() : -1;
        stream.writeInt(length);
        if (mUserSelectedIcao != null && !mUserSelectedIcao.isEmpty()) {
            stream.writeUTF(mUserSelectedIcao);
        }

        stream.writeLong(mWeatherUserSelectionTime);
        stream.writeInt(getCurrentAirportIndex());
    }

    /**
     * Milliseconds since the collection's last reading time; negative if that time lies in the
     * future.
     */
    public long getReadingAge() {
        return System.currentTimeMillis() - mReadingTime;
    }

    /**
     * Generate compact timestamp (mostly fitting in 32 bit) with the last 16 bits of selection time and reading time
     */
    public long getCompactTimestamp() {
        final int BITS_MASK = 16;
        final long mask = (1l << BITS_MASK) - 1l;

        // Example: selection time ending in 0x1234 and reading time ending in 0xABCD give
        // 0x1234ABCD; both fields are masked, so the result never exceeds 0xFFFFFFFF.
        return (mask & mWeatherUserSelectionTime) << BITS_MASK | (mask & mReadingTime);
    }


    public boolean hasAirports() {
        return !mAirportsWeatherData.isEmpty();
    }

    /**
     * Overwrites the app-private file via writeObject. On any failure the file is deleted so that
     * load later returns null instead of reading a partial file.
     */
    public void save() {
        try {
            FileOutputStream outputStream = ARLabsApp.getAppContext().openFileOutput("AirportCollection.bin", Context.MODE_PRIVATE);
            ObjectOutputStream s = new ObjectOutputStream(outputStream);
            try {
                s.writeObject(this);
            } finally {
                s.close();
            }

            if (Settings.getInstance().getLogLevel().isMediumOrAbove()) {
                Log.d(logTag, "Saved");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ARLabsApp.getAppContext().deleteFile("AirportCollection.bin");
        }
    }

    public String describe() {
        if (mAirportsWeatherData.isEmpty()) {
            return "NO AIRPORT MEASURE";
        }

        // Uses the device's default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");

        String result = String.format(Locale.US, "AIRPORTS (reading %s at %s with range h=%d), UserSelection= %s",
                mMultipleAirports ? "multiple" : "single",
                format.format(mReadingTime),
                mRangeHours,
                mUserSelectedIcao == null ? "NONE" : mUserSelectedIcao
        );
        for (AirportWeatherData airport : mAirportsWeatherData) {
            boolean isCurrent = airport == mCurrentAirportData;
            String prefix = isCurrent ? "\n* " : "\n  ";
            result += prefix + airport.describe();
        }
        return result;
    }

    /**
     * Keeps a user's selection unless userNotPreferred is set, the selection is over two hours old
     * and the best airport's newest measurement is more than two hours later. Example: current
     * latest 09:00 and best latest 11:30 switch; 10:30 does not. Returns true when the current
     * reference changed.
     */
    public boolean updateCurrentAirport(boolean userNotPreferred) {
        AirportWeatherData newCurrent = null;
        AirportWeatherData previousCurrentData = mCurrentAirportData;

        boolean switchedToBestAirport = false;
        // If the user selection is older than 2 hours, switch to the best airport
        // when its data is more than 2 hours newer than the selected one.
        if (mUserSelectedIcao != null && mCurrentAirportData != null) {
            long timeSinceLastSelection;

            timeSinceLastSelection = System.currentTimeMillis() - mWeatherUserSelectionTime;
            // 3600 * 2000 ms is two hours.
            if (userNotPreferred && timeSinceLastSelection > 3600 * 2000) {
                newCurrent = findBestAirport();
                if (newCurrent != null) {
                    AirportWeatherData lastAirport = mCurrentAirportData;
                    if (newCurrent.getLatestMeasureTime() - lastAirport.getLatestMeasureTime() > 2 * 3600 * 1000) {

                        // If new airport has new data than previous
                        if (lastAirport != newCurrent) {
                            switchedToBestAirport = true;
                        }
                    }
                }
            }

            // This addresses cases in which we updated data and our airport has been replaced with another instance
            if (switchedToBestAirport || !mAirportsWeatherData.contains(mCurrentAirportData)) {
                mUserSelectedIcao = null;
                mCurrentAirportData = null;
            }
        }

        // With a selection still set but no current airport, the current airport stays null; a
        // best airport found above but not switched to is discarded.
        if (mUserSelectedIcao == null) {
            mCurrentAirportData = newCurrent != null ? newCurrent : findBestAirport();
        }

        return previousCurrentData != mCurrentAirportData;
    }

    // Returns true if current airport has changed
    public boolean merge(AirportCollection newData, boolean keepDataBegin) {
        ArrayList<AirportWeatherData> otherDataCopy;
        ListIterator<AirportWeatherData> otherAirportIterator;

        otherDataCopy = new ArrayList<>(newData.mAirportsWeatherData);

        ListIterator<AirportWeatherData> it = mAirportsWeatherData.listIterator();
        while (it.hasNext()) {
            AirportWeatherData airportData = it.next();
            // Find a corresponding otherAirport else we shall drop an airport!
            String toFind = airportData.mAirport.mICAO;
            AirportWeatherData otherAirport = null;
            ListIterator<AirportWeatherData> otherIt = otherDataCopy.listIterator();

            while (otherAirport == null && otherIt.hasNext()) {
                AirportWeatherData nextAirport = otherIt.next();
                if (nextAirport.mAirport.mICAO.compareTo(toFind) == 0) {
                    otherAirport = nextAirport;

                    // So we don't try to match this airport again
                    otherIt.remove();
                }
            }

            if (otherAirport == null) {
                // Airports missing from new data are dropped unless keepDataBegin is set.
                if (!keepDataBegin) {
                    // Move it to the other airports.
                    addOrMerge(airportData);
                    it.remove();
                }
            } else {
                airportData.mergeFrom(otherAirport);
                airportData.updateTrends();
            }
        }

        // Leftover new airports either revive an other-airport entry, keeping its history and
        // moving it to the active list, or are added as they are.
        if (!otherDataCopy.isEmpty()) {
            for (AirportWeatherData otherDataCopyItem : otherDataCopy) {
                AirportWeatherData existingOtherAirport = findOtherAirport(otherDataCopyItem.mAirport.mICAO);
                if(existingOtherAirport == null){
                    otherDataCopyItem.updateTrends();
                    mAirportsWeatherData.add(otherDataCopyItem);
                }else {
                    existingOtherAirport.mergeFrom(otherDataCopyItem);

                    existingOtherAirport.updateTrends();
                    mOtherAirportsWeatherData.remove(existingOtherAirport);
                    mAirportsWeatherData.add(existingOtherAirport);
                }
            }
        }

        if (!keepDataBegin) {
            sortByDistance();
        }

        // Other airports are pruned here; entries with no reading younger than seven days are
        // discarded.
        otherAirportIterator = mOtherAirportsWeatherData.listIterator();
        while (otherAirportIterator.hasNext()) {
            AirportWeatherData otherData = otherAirportIterator.next();
            if (!otherData.pruneOldData()) {
                otherAirportIterator.remove();
            }
        }

        mRangeHours = newData.mRangeHours;
        mReadingTime = newData.mReadingTime;
        mMultipleAirports = newData.mMultipleAirports;

        return updateCurrentAirport(!keepDataBegin);
    }

    // Return true if current has changed
    public boolean updateDistances(Location deviceLocation) {
        ListIterator<AirportWeatherData> it;

        it = mAirportsWeatherData.listIterator();
        while (it.hasNext()) {
            AirportWeatherData airport = it.next();
            airport.mAirport.updateDistance(deviceLocation);
        }

        AirportWeatherData previousElement;
        it = mAirportsWeatherData.listIterator();
        previousElement = it.hasNext() ? it.next() : null;

        boolean isNotSorted = false;
        while (!isNotSorted && it.hasNext()) {
            AirportWeatherData nextElement = it.next();
            isNotSorted = distanceComparator.compare(previousElement, nextElement) > 0;
            previousElement = nextElement;
        }

        if (isNotSorted) {
            sortByDistance();
            return updateCurrentAirport(true);
        }

        return false;
    }


    // Recompute the trends of all airports
    public void refreshTrends() {
        ListIterator<AirportWeatherData> it;

        it = mAirportsWeatherData.listIterator();
        while (it.hasNext()) {
            AirportWeatherData d = it.next();
            d.updateTrends();
        }
    }

    // Return: true if current changed
    public boolean selectAirport(AirportWeatherData data) {
        if (data != null && !mAirportsWeatherData.contains(data)) {
            data = findAirport(data.mAirport.mICAO);
        }
        if (data != null) {
            mWeatherUserSelectionTime = System.currentTimeMillis();
            mUserSelectedIcao = data.mAirport.mICAO;
            if (mCurrentAirportData != data) {
                mCurrentAirportData = data;
                return true;
            }
            return false;
        }
        mUserSelectedIcao = null;
        return updateCurrentAirport(true);
    }

}
