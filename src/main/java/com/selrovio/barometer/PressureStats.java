/*
 * Keeps a time-ordered list of barometric pressure samples for up to seven days as a process-wide
 * singleton, fits 3 h and 12 h pressure trends to them by linear regression, and persists the list
 * to the app file PressureStats.bin. getInstance creates the singleton and, when the file exists,
 * starts LoadTask, which reads the file into a separate object and then adopts it or merges it
 * with anything recorded meanwhile. addSample, applyTemperatureCorrection and applyOffset change
 * the samples and set the dirty flag; scheduleSave writes a clone through SaveTask and queues one
 * more run if a save is in flight, while flush waits briefly and then writes synchronously. The
 * file holds two header longs, the sample list, the current index and, from format 4 on, the
 * trends, correction flag and update time.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.util.Log;

import com.selrovio.barometer.Status.Goodness;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.AsyncTask;
import com.selrovio.utils.SerializableLocation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class PressureStats {

    /**
     * The shared object, assigned by ensureLoaded; LoadTask assigns it only if it is still null
     * when the load finishes, and otherwise merges into it.
     */
    private static PressureStats instance = null;
    private static String TAG = "PressureStats";

    /**
     * Kept oldest first: LoadTask puts file samples in front of live ones, and removeSamplesBefore
     * and getSamplesInRange scan from the front relying on this order.
     */
    private ArrayList<Sample> samples;
    private SaveTask saveTask = null;
    /**
     * Set by scheduleSave when a save is already running, so SaveTask's completion starts one more
     * save that snapshots the newer state.
     */
    private boolean saveQueued = false;
    /**
     * True while memory holds changes not yet written. SaveTask clears it when it takes its
     * snapshot, and saveToFile clears it only after a successful write.
     */
    private boolean dirty = false;
    /**
     * True while some samples may still get a better temperature estimate;
     * applyTemperatureCorrection returns at once while it is false.
     */
    private boolean hasUncorrectedSamples = false;

    /**
     * Index of the newest sample that had a sea-level pressure, or negative for none; every
     * removal of leading samples shifts it down by the number removed.
     */
    private int currentIndex = -1;
    private float trend3h = Float.NaN;
    private float trend12h = Float.NaN;
    private long lastUpdated = 0L;                  // ms
    /**
     * Position the tide model was built for; neither this nor the model is written to the file or
     * copied by clone.
     */
    private SerializableLocation lastLocation = null;
    private PressureTideModel locationModel = null;

    /**
     * Loads in three steps: callOnPreExecute resets the live object and opens the file,
     * runInBackground deserializes into a fresh PressureStats, and callOnPostExecute adopts or
     * merges that result under the class lock that the static synchronized ensureLoaded also
     * holds.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
        PressureStats loadedStats;
        FileInputStream inputStream;

        @Override
        protected void callOnPreExecute()
        {
            super.callOnPreExecute();

            // Resetting before the read keeps old state from mixing with the file contents;
            // samples added after this point are kept and merged later.
            samples.clear();
            currentIndex = -1;
            trend3h = Float.NaN;
            trend12h = Float.NaN;
            hasUncorrectedSamples = false;
            lastUpdated = 0L;

            try {
                // A missing or unreadable file leaves inputStream null, so runInBackground returns
                // without creating loadedStats and nothing is merged.
                inputStream = ARLabsApp.getAppContext().openFileInput("PressureStats.bin");
            } catch (Exception e) {
                inputStream = null;
                e.printStackTrace();
            }
        }

        @Override
        protected Void runInBackground(Void... params)
        {
            ObjectInputStream obj = null;

            try {
                if (inputStream == null) {
                    return null;
                }

                loadedStats = new PressureStats();

                BufferedInputStream bufferIn = new BufferedInputStream(inputStream);
                // The mark lets the old-format retry rewind to the start, which works only while
                // no more than 100 bytes have been consumed since it.
                bufferIn.mark(100);
                obj = new ObjectInputStream(bufferIn);

                long version;
                try {
                    // The first long is the file layout version; the second goes into the static
                    // Sample.formatVersion, which each Sample.readObject consults, so it must be
                    // set before the list is read.
                    version = obj.readLong();
                    Sample.formatVersion = obj.readLong();
                }
                catch (Exception ie) {
                    // Retry to load the old way
                    bufferIn.reset();
                    obj = new ObjectInputStream(bufferIn);
                    // Files without the two header longs are read as format 3: only the sample
                    // list and current index, with no temperature fields in the samples.
                    version = 3;
                    Sample.formatVersion = 3;
                }

                // Reads in exactly the order writeStats writes; a change to either side must be
                // mirrored in the other.
                loadedStats.samples = (ArrayList<Sample>) obj.readObject();
                loadedStats.currentIndex = obj.readInt();
                // For format 3 the trends stay NaN, the flag false and lastUpdated 0, as the fresh
                // object's field initializers set them.
                if (version >= 4) {
                    loadedStats.trend3h = obj.readFloat();
                    loadedStats.trend12h = obj.readFloat();
                    loadedStats.hasUncorrectedSamples = obj.readBoolean();
                    loadedStats.lastUpdated = obj.readLong();
                }

                obj.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Without an object stream (a damaged header) the file stream is closed itself.
                try {
                    (obj != null ? obj : inputStream).close();
                }
                catch (Exception i) {
                }
            }
            return null;
        }

        @Override
        protected void callOnPostExecute(Void result)
        {
            super.callOnPostExecute(result);

            // Stays false when the loaded object is simply adopted, since memory then equals the
            // file.
            boolean bScheduleSave = false;

            if (loadedStats != null) {
                // Swap pointers
                synchronized (PressureStats.class) {
                    if (instance == null)
                    {
                        instance = loadedStats;
                    }
                    else
                    {
                        int nLoadedSamples = loadedStats.samples.size();
                        // File samples go in front of those recorded during the load, keeping the
                        // time order. Example: 50 loaded and 2 live samples give 52, the live ones
                        // now at indices 50 and 51, so a live currentIndex of 1 becomes 51.
                        instance.samples.addAll(0, loadedStats.samples);

                        boolean bCrestInCurrent = instance.currentIndex >= 0;
                        // A current sample added during the load wins. Trends are recomputed
                        // over the merged list, and the result is marked for saving because it now
                        // differs from the file.
                        if (bCrestInCurrent) {
                            // Keep instance data, just update the current index
                            instance.currentIndex += nLoadedSamples;
                            // updateTrends and removeSamplesBefore act on the enclosing object,
                            // which ensureLoaded stored in instance before starting this load, so
                            // they see the merged list.
                            updateTrends();
                            instance.lastUpdated = System.currentTimeMillis();
                        }
                        else
                        {
                            // The loaded samples sit at the front, so the loaded index still
                            // points at the same sample without a shift.
                            instance.trend3h = loadedStats.trend3h;
                            instance.trend12h = loadedStats.trend12h;
                            instance.currentIndex = loadedStats.currentIndex;
                            instance.lastUpdated = loadedStats.lastUpdated;
                        }

                        instance.hasUncorrectedSamples = instance.hasUncorrectedSamples || loadedStats.hasUncorrectedSamples;
                        // Drops samples older than seven days (604800000 ms), which a file saved
                        // long ago may still hold, shifting currentIndex to match.
                        removeSamplesBefore(System.currentTimeMillis() - 604800000L);
                        bScheduleSave = bCrestInCurrent;
                    }
                    loadedStats = null;
                }

                EventNotifier.getInstance().dispatch(EventNotifier.Event.PressureStats_Load);
            }

            // After a plain load the memory matches the file, so only changes made meanwhile are
            // left to save.
            dirty = dirty || bScheduleSave;
        }
    }

    /**
     * Writes a deep copy taken in callOnPreExecute, so runInBackground never reads the live list;
     * a failed write deletes the file rather than leaving a partial one.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void>
    {
        private PressureStats snapshot;

        @Override
        protected void callOnPreExecute()
        {
            super.callOnPreExecute();

            snapshot = PressureStats.this.clone();
            // Clearing dirty at snapshot time means changes made during the write set it again and
            // are picked up by the next scheduleSave or flush.
            dirty = false;
        }

        @Override
        protected Void runInBackground(Void... params) {
            FileOutputStream fileOutputStream = null;

            try {
                // Mode 0 replaces the file's contents; on success writeStats closes this stream
                // through its ObjectOutputStream.
                fileOutputStream = ARLabsApp.getAppContext().openFileOutput("PressureStats.bin", 0);
                writeStats(fileOutputStream, snapshot);
            } catch (Exception e) {
                e.printStackTrace();
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception i) {
                    }
                }
                ARLabsApp.getAppContext().deleteFile("PressureStats.bin");
            }

            return null;
        }

        @Override
        protected void callOnPostExecute(Void result)
        {
            // Clearing the reference lets the next scheduleSave start a task instead of only
            // queuing one.
            saveTask = null;
            if (Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d(TAG, "Asynch Saved");

            // The queued request gets a fresh task, whose callOnPreExecute snapshots the state as
            // it is at that moment.
            if (saveQueued) {
                saveQueued = false;
                saveTask = new SaveTask();
                saveTask.executeTask();
            }

            super.callOnPostExecute(result);
        }
    }

    /**
     * One pressure reading with time, position, altitude and temperature. Enums are stored as
     * ordinals and read back through Status.Goodness.values, so reordering that enum changes how
     * saved files decode.
     */
    public static class Sample implements Serializable, Cloneable
    {
        private static final long serialVersionUID = 10003L;

        // Format version of the saved samples
        public static long formatVersion = 4;

        private long mTime;
        private Status.Goodness mGoodness;
        private float mLatitude;
        private float mLongitude;
        private float mAltitude;
        private float mTemperature;
        private Status.Goodness mTemperatureGoodness;
        private float mPressure_hPa;
        private float mSlmPressure_hPa;

        public Sample()
        {
            mGoodness = Status.Goodness.Invalid;
            mTemperatureGoodness = Status.Goodness.Invalid;
        }

        /**
         * Mirrors writeObject field by field; the temperature pair is read only when formatVersion
         * is 4 or more, and otherwise set to NaN and Invalid.
         */
        private void readObject(ObjectInputStream in) throws IOException
        {
            mTime = in.readLong();
            mGoodness = Status.Goodness.values[in.readInt()];
            mLatitude = in.readFloat();
            mLongitude = in.readFloat();
            mAltitude = in.readFloat();
            if (formatVersion >= 4) {
                mTemperature = in.readFloat();
                mTemperatureGoodness = Status.Goodness.values[in.readInt()];
            }
            else {
                mTemperature = Float.NaN;
                mTemperatureGoodness = Status.Goodness.Invalid;
            }
            mPressure_hPa = in.readFloat();
            mSlmPressure_hPa = in.readFloat();
        }

        /**
         * Always writes the format 4 layout, so a file read as format 3 is rewritten in the newer
         * layout on its next save.
         */
        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.writeLong(mTime);
            out.writeInt(mGoodness.ordinal());
            out.writeFloat(mLatitude);
            out.writeFloat(mLongitude);
            out.writeFloat(mAltitude);
            out.writeFloat(mTemperature);
            out.writeInt(mTemperatureGoodness.ordinal());
            out.writeFloat(mPressure_hPa);
            out.writeFloat(mSlmPressure_hPa);
        }

        @Override
        protected Object clone()
        {
            // Copies every field, so the SaveTask snapshot is unaffected by later setter calls on
            // the live sample.
            Sample clone = new Sample();
            clone.mTime = mTime;
            clone.mGoodness = mGoodness;
            clone.mLatitude = mLatitude;
            clone.mLongitude = mLongitude;
            clone.mAltitude = mAltitude;
            clone.mTemperature = mTemperature;
            clone.mTemperatureGoodness = mTemperatureGoodness;
            clone.mPressure_hPa = mPressure_hPa;
            clone.mSlmPressure_hPa = mSlmPressure_hPa;
            return clone;
        }

        public float getAltitude() {return mAltitude;}
        public Status.Goodness getGoodness() {return mGoodness;}
        public float getPressure_hPa() {return mPressure_hPa;}
        public float getSlmPressure_hPa() {return mSlmPressure_hPa;}
        public float getTemperature() {return mTemperature;}
        public long getTime() {return mTime;}

        public void setTime(long v) {mTime = v;}
        public void setAltitude(float v) {mAltitude = v;}
        public void setTemperature(float v) {
            mTemperature = v;
            // NaN marks the temperature Invalid; any real value counts only as Approximated, so
            // applyTemperatureCorrection may still replace it.
            mTemperatureGoodness = Float.isNaN(v) ? Status.Goodness.Invalid : Status.Goodness.Approximated;
        }
        public void setGoodness(Status.Goodness g) {mGoodness = g;}
        public void setLatitude(float v) {mLatitude = v;}
        public void setLongitude(float v) {mLongitude = v;}
        public void setPressure_hPa(float v) {mPressure_hPa = v;}
        public void setSlmPressure_hPa(float v) {mSlmPressure_hPa = v;}
    }

    /**
     * Writes version 4 and then Sample.serialVersionUID, which LoadTask stores as
     * Sample.formatVersion; that value is at least 4, so samples read back their temperature
     * fields.
     */
    private static void writeStats(OutputStream stream, PressureStats stats) throws IOException {
        ObjectOutputStream obj = new ObjectOutputStream(stream);

        obj.writeLong(4L);
        obj.writeLong(Sample.serialVersionUID);
        obj.writeObject(stats.samples);
        obj.writeInt(stats.currentIndex);
        obj.writeFloat(stats.trend3h);
        obj.writeFloat(stats.trend12h);
        obj.writeBoolean(stats.hasUncorrectedSamples);
        obj.writeLong(stats.lastUpdated);
        obj.close();
    }

    /**
     * The unlocked null check is repeated inside synchronized ensureLoaded, so only one object is
     * created. The returned object may still be empty while its LoadTask runs.
     */
    public static PressureStats getInstance()
    {
        if (instance == null)
            ensureLoaded();
        return instance;
    }

    private PressureStats()
    {
        samples = new ArrayList<Sample>();
    }

    private static synchronized void ensureLoaded()
    {
        if (instance == null)
        {
            instance = new PressureStats();

            File statsFile = ARLabsApp.getAppContext().getFileStreamPath("PressureStats.bin");
            // Loading is asynchronous: this returns before the file is read, and LoadTask later
            // fills or merges into this object.
            if (statsFile.exists())
            	instance.loadFromFile();
        }
    }

    /**
     * Removes the leading samples older than time, relying on ascending order. Example: times 1,
     * 2, 5 with time 3 remove two, and a currentIndex of 2 becomes 0; if the current sample itself
     * goes, the index turns negative and getCurrentSample returns null. Returns whether anything
     * was removed.
     */
    private boolean removeSamplesBefore(long time)
    {
        if(!samples.isEmpty()) {
            int i;
            for (i=0; i < samples.size() && samples.get(i).getTime() < time; ++i);
            if (i != 0) {
                samples.subList(0, i).clear();
                currentIndex -= i;
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronous write of the live object, used by flush; dirty is cleared only after a
     * successful write, and a failure deletes the file.
     */
    private void saveToFile()
    {
    	try {
            Context c = ARLabsApp.getAppContext();
            FileOutputStream fileOutputStream = c.openFileOutput("PressureStats.bin", 0);
            try {
                writeStats(fileOutputStream, this);
            } finally {
                fileOutputStream.close();
            }

            if (Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d(TAG, "Saved");

            dirty = false;

        } catch (Exception e) {
            e.printStackTrace();
            ARLabsApp.getAppContext().deleteFile("PressureStats.bin");
        }
    }

    private LoadTask loadFromFile()
    {
        LoadTask loadTask = new LoadTask();
        loadTask.executeTask();

        return loadTask;
    }

    /**
     * Does nothing unless dirty. With a save in flight it only sets saveQueued, so any number of
     * calls meanwhile lead to at most one extra save.
     */
    public void scheduleSave()
    {
        if (dirty) {
            saveQueued = saveTask != null;
            if (!saveQueued) {
                saveTask = new SaveTask();
                saveTask.executeTask();
            }
        }
    }

    /**
     * Deep copy of the samples and derived values, which is all writeStats reads; save state,
     * location and tide model are not copied.
     */
    @Override
    protected PressureStats clone() {
        PressureStats clone = new PressureStats();
        clone.samples = new ArrayList<Sample>();
        clone.samples.ensureCapacity(samples.size());
        for (int i=0; i < samples.size(); ++i)
            clone.samples.add((Sample)samples.get(i).clone());
        clone.currentIndex = currentIndex;
        clone.trend3h = trend3h;
        clone.trend12h = trend12h;
        clone.hasUncorrectedSamples = hasUncorrectedSamples;
        clone.lastUpdated = lastUpdated;

        return clone;
    }

    public float getTrend12h()
    {
        return trend12h;
    }

    public float getTrend3h()
    {
        return trend3h;
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }

    public Sample getCurrentSample()
    {
        if (currentIndex >= 0 && currentIndex < samples.size())
            return samples.get(currentIndex);

        return null;
    }

    public Sample getLatestSample()
    {
        if (samples.isEmpty())
            return null;

        return samples.get(samples.size()-1);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList<Sample> getSamples()
    {
        return samples;
    }

    /**
     * Prefers the 3 h trend and falls back to the 12 h one when the shorter window gave NaN.
     */
    public float getBestTrend()
    {
        return !Float.isNaN(trend3h) ? trend3h : trend12h;
    }

    /**
     * tmin and tmax are ages before now. The result is a view of samples starting at or before now
     * - tmax, or it is empty. Example for the 3 h trend: with samples at now-3.5h and now-1h,
     * the first one found is now-1h, which is newer than now-1.5h, so the earlier one is taken
     * because it lies within the 3 h gap. Both are returned.
     */
    public List<Sample> getSamplesInRange(long tmin, long tmax, long maxTimeGap)
    {
        long now = System.currentTimeMillis();
        // t1 is the oldest time wanted and t2 the newest time the first returned sample may have;
        // computeTrend passes tmin larger than tmax.
        long t1 = now - tmin;
        long t2 = now - tmax;
        int startIdx = 0;

        // Find the closest sample index
        while (startIdx < samples.size() && samples.get(startIdx).getTime() < t1)
            ++startIdx;

        // Adjust start depending on the closest sample and the maxTimeGap
        if (startIdx > 0 && startIdx < samples.size() &&
            samples.get(startIdx).getTime() > t2 && samples.get(startIdx-1).getTime() > t1 - maxTimeGap)
        {
            // Steps back one sample when the first sample inside the window starts too late but
            // its predecessor lies less than maxTimeGap before the window, so a sparse series
            // still spans it.
            --startIdx;
        }

        // If we are out of range, we have no data to process
        if (startIdx < samples.size() && samples.get(startIdx).getTime() > t2)
            startIdx = samples.size();

        // If we won't have enough points to run a regression, we have no data to process
        if (startIdx < samples.size() && now - samples.get(startIdx).getTime() < tmax)
            startIdx = samples.size();

        // A view backed by samples, valid only until the list changes. Example for the 12 h trend
        // with samples only at now-5h and now-1h: now-5h is found first, nothing precedes it, and
        // it is newer than now-6h, so the result is empty.
        return samples.subList(startIdx, samples.size());
    }

    /**
     * Waits up to 500 ms for a running save, drops the task reference whether or not it finished,
     * then writes synchronously if something changed after that save's snapshot or no save was
     * running.
     */
    public void flush() {

        if (saveTask != null) {
            try {
                saveTask.getResult(500, TimeUnit.MILLISECONDS);
            }
            catch (Exception e)
            {
            }
            saveTask = null;
        }

        if (dirty) {
            saveToFile();
        }
    }

    /**
     * Fits pressure against time in ms and scales the slope by 3.6E06, the ms in an hour, to get
     * hPa per hour. Example: a fall from 1015 to 1013.5 hPa over 3 h is a slope of -1.5/10800000
     * hPa per ms, giving -0.5. Fewer than two samples in range give NaN.
     */
    private float computeTrend(long maxTimeWindow, long maxTimeGap)
    {
        float trend = Float.NaN;

        // The samples must reach back at least half the window. For the 12 h trend that means 6
        // h.
        List<Sample> interestingSamples = getSamplesInRange(maxTimeWindow, maxTimeWindow / 2, maxTimeGap);
        int nInterestingSamples = interestingSamples.size();

        if (nInterestingSamples >= 2)
        {
            SimpleRegression regression = new SimpleRegression(true);

            // Check if we prefer the slm pressure and if we have slm pressure
            // samples in the requested time interval, do a regression on those
            if (Settings.getInstance().isSensorCorrected())
            {
                for (Sample s : interestingSamples) {
                    if (Float.isNaN(s.getSlmPressure_hPa()))
                        continue;
                    addRegressionPoint(regression, s, true);
                }

                // With fewer than two non-NaN sea-level values SimpleRegression's getSlope returns
                // NaN, which sends control to the raw-pressure fit below.
                trend = (float)regression.getSlope() * 3.6E06F;
            }

            // If we don't have slm samples in the time interval, or if
            // we prefer to use raw pressure readings over slm readings,
            // do the regression on those
            if (Float.isNaN(trend)) {
                // Discards any sea-level points so the two series never mix in one fit.
                regression.clear();
                for (Sample s : interestingSamples) {
                    addRegressionPoint(regression, s, false);
                }
                trend = (float)regression.getSlope() * 3.6E06F;
            }
        }

        return trend;
    }

    private void updateLocation()
    {
        Sample s = getLatestSample();
        if (s != null)
        {
            float latitude = s.mLatitude;
            float longitude = s.mLongitude;
            if (!Float.isNaN(latitude) && !Float.isNaN(longitude))
            {
                // The tide model is rebuilt for the first fix, or when the fix moved and
                // distanceTo is above 10000. A smaller move keeps the previous model.
                if (lastLocation == null ||
                        ((lastLocation.mLatitude != latitude ||
                                lastLocation.mLongitude != longitude) &&
                                lastLocation.distanceTo(latitude, longitude) > 10000.0f))
                {
                    lastLocation = new SerializableLocation(latitude, longitude);
                    locationModel = new PressureTideModel(latitude, longitude);
                }
            }
        }
    }

    /**
     * When a tide model exists, its computeTide value at the sample time is subtracted, so the fit
     * sees pressure minus the modelled tide; NaN pressures add no point.
     */
    private void addRegressionPoint(SimpleRegression regression, Sample s, boolean preferSlm)
    {
        float pressure = preferSlm ? s.getSlmPressure_hPa() : s.getPressure_hPa();
        double x = s.getTime();
        if (!Float.isNaN(pressure))
            regression.addData(x, pressure - (locationModel != null ? locationModel.computeTide(x) : 0.0d));
    }

    /**
     * updateLocation runs first so both fits subtract the tide model for the newest sample's
     * position.
     */
    public void updateTrends()
    {
        // Update the tide model with the latest location
        updateLocation();

        // Do the regression
        trend3h = computeTrend(10800000L, 10800000L);
        // Both trends allow gaps of up to 3 h. The windows are 3 h and 12 h.
        trend12h = computeTrend(43200000L, 10800000L);
    }

    /**
     * Replaces approximate temperatures with estimates from airport weather data and recomputes
     * those samples' sea-level pressure. A sample still counts as uncorrected when its estimate is
     * only Approximated, or when no usable estimate exists and it is newer than the latest airport
     * measurement; older samples without an estimate stop counting.
     */
    public void applyTemperatureCorrection()
    {
        // Do nothing if there are no uncorrected samples
        if (!hasUncorrectedSamples)
            return;

        // Do nothing if we prefer the uncorrected values
        if (!Settings.getInstance().isSensorCorrected())
            return;

        // Access the airports collection
        AirportCollection.AirportWeatherData airportWeatherData = Status.getInstance().getAirportWeatherData();
        if (airportWeatherData == null)
            return;

        long latestMeasure = airportWeatherData.getLatestMeasureTime();
        int nCorrected = 0;
        int nUncorrected = 0;
        for (Sample s : samples)
        {
            // Without raw pressure or altitude no sea-level value can be computed, and Accurate
            // temperatures need no change.
            if (Float.isNaN(s.mPressure_hPa) || Float.isNaN(s.mAltitude) ||
                s.mTemperatureGoodness == Status.Goodness.Accurate)
                continue;

            // Correct only if the temperature is good, find a better one or see what we can do
            AirportCollection.AirportWeatherData.TemperatureEstimate estimate = airportWeatherData.interpolateTemperature(s.mTime, 10800000L);
            // An Approximated estimate is applied too, so such a sample is recomputed on every
            // call and also counted as still uncorrected.
            if (estimate.goodness.isApproximatedOrBetter()) {
                s.mTemperature = estimate.temperatureK;
                s.mTemperatureGoodness = estimate.goodness;
                s.mSlmPressure_hPa = PressureSensor.seaLevelPressureAt(s.mPressure_hPa, s.mAltitude, s.mTemperature);
                ++nCorrected;
                if (estimate.goodness != Status.Goodness.Approximated)
                    continue;
            }
            else if (s.mTime <= latestMeasure)
                continue;

            // Still to correct: only approximated, or newer than the latest airport measure
            ++nUncorrected;
        }

        if (nCorrected > 0) {

            // Update trends, if we ever corrected a sample
            updateTrends();
            lastUpdated = System.currentTimeMillis();

            if (Settings.getInstance().getLogLevel().isMediumOrAbove())
                Log.d(TAG, String.format("Applied temperature correction to %d samples, there are %d still to correct", nCorrected, nUncorrected));
        }
        else if (Settings.getInstance().getLogLevel().isMediumOrAbove())
            Log.d(TAG, String.format("Applied temperature correction, but found no sample to apply it. There are %d still to correct", nUncorrected));

        // Only an actual correction marks dirty, so scheduleSave writes nothing when just the flag
        // below changes.
        dirty = dirty || nCorrected > 0;
        hasUncorrectedSamples = nUncorrected > 0;

        scheduleSave();
    }

    /**
     * Records the current Status reading: a new sample when at least 5 minutes (300000 ms) have
     * passed since the last sample's time, otherwise an overwrite of the last sample only if the
     * new goodness ranks higher in enum order. Example: last sample at 10:00; a better reading at
     * 10:03 overwrites it, any reading at 10:05 appends. It marks dirty but starts no save.
     */
    public void addSample()
    {
        Status stat = Status.getInstance();

        if (stat.mPressureGoodness != Goodness.Invalid) {

            Sample lastSample;
            Goodness lastGoodness;
            Sample insertSample;
            long now = System.currentTimeMillis();

            int insertIndex = samples.size() - 1;

            // Add a new sample every 5 minutes, otherwise update the last one if goodness improved
            lastSample = insertIndex >= 0 ? samples.get(insertIndex) : null;
            if (lastSample != null)
                lastGoodness = lastSample.getGoodness();
            else
                lastGoodness = Goodness.Invalid;

            // An empty list gives 0, so the first reading always creates a sample.
            long lastTime = lastSample != null ? lastSample.getTime() : 0;

            if (now - lastTime >= 300000L) {

                lastSample = new Sample();
                samples.add(lastSample);
                insertIndex = samples.size() - 1;
                insertSample = lastSample;
                if (Settings.getInstance().getLogLevel().isMediumOrAbove())
                    Log.d(TAG, String.format("Adding pressure sample: %f (%f)", stat.mSeaLevelPressure, stat.mCorrectedPressure));
            }
            else if (stat.mPressureGoodness.compareTo(lastGoodness) > 0) {

                insertSample = lastSample;
                if (Settings.getInstance().getLogLevel().isMediumOrAbove())
                    Log.d(TAG, String.format("Updating last pressure sample: %f (%f)", stat.mSeaLevelPressure, stat.mCorrectedPressure));
            }
            else {

                insertSample = null;
            }

            if (insertSample != null) {

                insertSample.setTime(stat.mPressureTime);
                insertSample.setGoodness(stat.mPressureGoodness);
                insertSample.setLatitude(stat.lastLocation != null ? (float) stat.lastLocation.getLatitude() : Float.NaN);
                insertSample.setLongitude(stat.lastLocation != null ? (float) stat.lastLocation.getLongitude() : Float.NaN);
                insertSample.setPressure_hPa(stat.mCorrectedPressure);
                insertSample.setSlmPressure_hPa(stat.mSeaLevelPressure);
                // The index moves only for readings with a sea-level pressure, so it names the
                // newest such sample, not always the last one.
                if (!Float.isNaN(stat.mSeaLevelPressure))
                    currentIndex = insertIndex;
                insertSample.setAltitude(stat.mAltitudeGoodness != Goodness.Invalid ? stat.mCurrentAltitude : Float.NaN);
                insertSample.setTemperature(stat.mPressureTemperature);

                // With sensor correction on, every new or updated sample may get a better
                // temperature later.
                if (Settings.getInstance().isSensorCorrected())
                    hasUncorrectedSamples = true;

                // Purge samples older than 7 days
                removeSamplesBefore(now - 604800000L);
                // The purge above runs after currentIndex is set, so its shift keeps the index on
                // the same sample before trends are refitted over the pruned list.
                dirty = true;
                lastUpdated = now;
                updateTrends();
            }
        }
    }

    /**
     * Shifts every raw pressure by hPa and recomputes its sea-level value, with the stored
     * temperature when known and the altitude-only formula otherwise; trends stay as they are
     * until updateTrends runs.
     */
    public void applyOffset(float hPa)
    {
        for (int i=0; i < samples.size(); ++i) {
            Sample s = samples.get(i);
            s.mPressure_hPa = s.getPressure_hPa() + hPa;
            float altitude = s.getAltitude();
            float temp = s.getTemperature();
            s.mSlmPressure_hPa = !Float.isNaN(temp) ? PressureSensor.seaLevelPressureAt(s.mPressure_hPa, altitude, temp)
                    : PressureSensor.seaLevelPressure(s.mPressure_hPa, altitude);
        }

        if (Settings.getInstance().getLogLevel().isMediumOrAbove())
            Log.d(TAG, String.format("Applied offset %s to all samples",
                    String.format(Locale.US, "%.1f hPa", hPa)));

        lastUpdated = System.currentTimeMillis();
        dirty = true;
    }
}
