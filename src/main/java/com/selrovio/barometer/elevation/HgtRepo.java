/*
 * Keeps elevation tiles that are stored as zipped HGT files. It finds them on disk, decodes them
 * into a small in-memory cache, and downloads missing ones through WorkManager jobs, trying a
 * configurable list of sources in order. A caller's tile request goes to a background
 * HandlerThread, which enqueues an HtgDownloadWorker. That job's WorkInfo is observed on the main
 * thread, and onChanged then updates the user tile list, clears the pending set and notifies
 * listeners with the decoded tile. Tiles the user asks for are kept in a map that is serialized to
 * app-private storage, and each entry's state, size and progress is posted to a ViewModel. A
 * blacklist held in Status stops downloads of tiles whose files repeatedly failed to read. The
 * singleton is created lazily, and getInstance also registers for settings events and applies the
 * user tile limit.
 */
package com.selrovio.barometer.elevation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.DiffUtil;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs.FileUtils;
import app.prefs.NetworkUtils;

import com.selrovio.barometer.ApiKeys;
import com.selrovio.barometer.EventNotifier;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.elevation.DemTile.TileLatLng;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.AsyncTask;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Serves as the settings-event listener registered in initialize and as the one Observer attached
 * to every observed WorkInfo LiveData, so onChanged receives updates for all tracked downloads.
 */
public class HgtRepo implements EventNotifier.Listener, Observer<WorkInfo>
{
    public void onTileReleased(DemTile.TileLatLng tile) {
    }

    /**
     * Settings.getHgtSources gives an ordered array of these. buildSourceUrls makes one URL per
     * entry in that order, loadSourceNames makes the parallel names, and the worker tries them in
     * the same order.
     */
    public enum Sources {USGS, OwnServer, OwnS3Server};

    public interface TileListener
    {
        void onTileLoaded(DemTile tile);
    }


    /**
     * The numbers are red-channel levels of pixels in the world_areas raster resource.
     * getWorldArea reads a pixel and maps its red value through fromValue.
     */
    private enum UsgsWorldAreas
    {
        NoData(0),
        Ocean(50),
        Africa(100),
        North_America(130),
        South_America(160),
        Australia(190),
        Eurasia(220),
        Islands(250);

        private int numVal;

        /**
         * Cached once because values() returns a new array on each call, and fromValue runs for
         * every area lookup.
         */
        public static final UsgsWorldAreas[] values = UsgsWorldAreas.values();

        UsgsWorldAreas(int i)
        {
            numVal = i;
        }

        public int getValue()
        {
            return numVal;
        }

        /**
         * True for Africa and every higher level, so Ocean and NoData count as not land, and
         * buildUsgsUrl returns an empty URL for them.
         */
        public boolean isLand()
        {
            return numVal >= Africa.getValue();
        }

        /**
         * Linear search over the eight constants. A red value that matches none of them, for
         * example 75, yields NoData.
         */
        public static UsgsWorldAreas fromValue(int value) {
            for (UsgsWorldAreas area : values) {
                if (area.getValue() == value)
                    return area;
            }
            return NoData;
        }
    }

    /**
     * Returning false asks downloadFile to stop its transfer loop; the download is then reported
     * as Download_Interrupted and the temporary file is deleted.
     */
    private interface DownloadProgressListener {
        boolean onProgress(float fPercentage);
    }

    /**
     * Sent to listeners when a cache-mode download finishes without a readable tile. Every
     * elevation is NO_VALUE, and cancelled is true only when WorkManager reported the work as
     * CANCELLED.
     */
    public static class PlaceholderTile extends DemTile {
        private boolean cancelled;
        PlaceholderTile(TileLatLng tile, boolean bCancelled) {
            super(tile);
            cancelled = bCancelled;
        }
        PlaceholderTile(TileLatLng tile) {
            super(tile);
            cancelled = false;
        }

        @Override
        double elevationAt(double lat, double lng) {
            return DemTile.NO_VALUE;
        }

        boolean isCancelled() { return cancelled; }
    }


    /**
     * One entry of the user tile list. mState holds 1 when queued or blocked (also set on
     * request), 2 when running, 3 when downloaded, 4 when failed and 5 when cancelled. mFileSize
     * holds the remote size, -1 when the size lookup failed, or the local file length after
     * success. mPercentDownload is NaN while progress is unknown.
     */
    public static class UserTile implements Serializable, Comparable<UserTile> {
        private static final long serialVersionUID = 0L;

        public TileLatLng mTile;
        public long mFileSize = 0;
        public float mPercentDownload = Float.NaN;
        public int mState = 0;

        public UserTile(TileLatLng t) {
            mTile = t;
        }

        /**
         * refreshUserTiles uses this copy constructor to hand snapshots to the UI, so later
         * progress writes by the worker do not alter lists already posted.
         */
        public UserTile(UserTile tile) {
            mTile = tile.mTile;
            mState = tile.mState;
            mFileSize = tile.mFileSize;
            mPercentDownload = tile.mPercentDownload;
        }

        @Override
        public int compareTo(UserTile userTile) {
            return mTile.compareTo(userTile.mTile);
        }

        /**
         * File.length returns 0 for a missing file, so a bad path leaves the size at 0 rather than
         * failing.
         */
        public void updateFileSize(final String strPath) {
            File downFile = new File(strPath);
            mFileSize = downFile.length();
        }

        /**
         * Items are the same when their tiles match; contents are the same when state, size and
         * progress all match. Float.compare treats two NaN values as equal, so entries whose
         * progress is still unknown are not redrawn.
         */
        public static final DiffUtil.ItemCallback<UserTile> DIFF_CALLBACK =
                new DiffUtil.ItemCallback<UserTile>() {
                    @Override
                    public boolean areItemsTheSame(
                            @NonNull UserTile oldUser, @NonNull UserTile newUser) {
                        return oldUser.mTile.equals(newUser.mTile);
                    }
                    @Override
                    public boolean areContentsTheSame(
                            @NonNull UserTile oldUser, @NonNull UserTile newUser) {
                        return (oldUser.mState == newUser.mState) && (oldUser.mFileSize == newUser.mFileSize)
                                && (Float.compare(oldUser.mPercentDownload, newUser.mPercentDownload) == 0);
                    }
                };

        /**
         * Equality uses only the tile, matching areItemsTheSame; state, size and progress are
         * ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof  UserTile))
                return false;
            if (obj == this)
                return true;
            UserTile otherTile = (UserTile)obj;
            return mTile.equals(otherTile.mTile);
        }
    };


    /**
     * Counts read failures of one tile and holds the time until which downloads of that tile are
     * refused.
     */
    public static class BlackListEntry implements Serializable {
        private static final long serialVersionUID = 0L;

        public TileLatLng mTile;
        public long       mSoftCount;
        public long       mTimeout;

        BlackListEntry(TileLatLng tile) {
            mTile = tile;
            mSoftCount = 0;
            mTimeout = 0;
        }

        /**
         * Each call counts one failure. From the third failure on, the timeout is reset to now
         * plus 3600000 × 24 × 5 = 432,000,000 ms (five days), so every further failure extends it.
         * The analytics event is sent only once, when the count is exactly 3.
         */
        void recordAttempt() {
            ++mSoftCount;
            if (mSoftCount >= 3) {
                mTimeout = System.currentTimeMillis() + (3600000L * 24 * 5);
                if (mSoftCount == 3) {
                    ARLabsApp.getInstance().createEventWithParam("Log_HgtRepo", "Blacklisted")
                            .addParam("Tile", mTile.toTileName())
                            .send();
                }
            }
        }

        /**
         * Blacklisted only while the timeout lies in the future. The initial timeout of 0 means a
         * tile with fewer than three failures is never blacklisted.
         */
        boolean isBlacklisted() {
            final long currMillis = System.currentTimeMillis();
            return mTimeout > currMillis;
        }

        /**
         * Remaining time is clamped at zero and shown in hours. For example, 7,200,000 ms left
         * prints "Timeout: 2.00 hours."
         */
        String describe() {
            final long currMillis = System.currentTimeMillis();
            long diff = Math.max(mTimeout - currMillis, 0);
            return "BLACKLISTED " + mTile.toString() + String.format(" (SoftCount: %d)", mSoftCount)
                    + String.format(" Timeout: %.2f hours.", (diff)/3600000.0f);
        }
    }

    /**
     * A map from tile to entry, kept in Status.mHgtTilesBlackList. The methods shown lock on the
     * map itself, so worker threads and the main thread can update it concurrently.
     */
    public static class BlackList extends HashMap<TileLatLng, BlackListEntry> implements Serializable  {
        private static final long serialVersionUID = 0L;

        synchronized void recordFailure(TileLatLng tile) {
            BlackListEntry entry = get(tile);
            if (entry == null) {
                entry = new BlackListEntry(tile);
                put(tile, entry);
            }
            entry.recordAttempt();
        }

        synchronized boolean isBlacklisted(TileLatLng tile) {
            BlackListEntry entry = get(tile);
            return entry != null && entry.isBlacklisted();
        }

        synchronized void removeEntry(TileLatLng tile)
        {
            remove(tile);
        }

        /**
         * Returns "NONE" when there are no entries; otherwise it returns one indented line per
         * entry, each starting on a new line.
         */
        public synchronized String describeEntries() {
            String strResult = "";
            for (Map.Entry<TileLatLng, BlackListEntry> entry : this.entrySet()) {
                strResult += "\n    " + (entry.getValue()).describe();
            }
            return strResult.isEmpty() ? "NONE" : strResult;
        }
    }

    /**
     * NONE only tags the no-op work. CACHE_PRIORITY work is unique per tile, is kept if already
     * queued, and times out after 12 hours. CACHE work is appended to one shared chain and times
     * out after 5 minutes. USER work is appended to its own chain, tracked in userTiles, and never
     * times out.
     */
    public enum Mode {
        NONE,
        CACHE_PRIORITY,
        CACHE,
        USER;

        /**
         * For example, CACHE gives "HtgDownload_CACHE". modeFromTags strips the same prefix to
         * recover the mode from a WorkInfo.
         */
        public String getTag() {
            return DOWNLOAD_TAG_PREFIX + toString();
        }

        /**
         * Any string that names no constant, including null (valueOf throws, and the exception is
         * swallowed), maps to NONE.
         */
        public static Mode fromString(final String str) {
            try {
                return Mode.valueOf(str);
            }catch (Exception e) {
            }
            return Mode.NONE;
        }

        public boolean isCacheMode() {
            return this == CACHE || this == CACHE_PRIORITY;
        }
    }

    /**
     * refreshUserTiles posts sorted snapshot copies of the user tile list into tiles, from which
     * the UI reads.
     */
    public static class TileViewModel extends ViewModel {
        private MutableLiveData<ArrayList<UserTile>> tiles;
    }

    /**
     * Holds at most four decoded tiles, keyed by their bounds. cacheTile evicts the entry with the
     * smallest lastAccessTime, and every access locks on this map.
     */
    private final HashMap<TileLatLng, ShortBufferTile> memoryCache = new HashMap<>();
    /**
     * Weak references, so a registered listener does not keep its owner alive. Cleared references
     * are dropped during notifyListeners.
     */
    private ArrayList<WeakReference<TileListener>> listeners = new ArrayList<>();
    private Bitmap worldAreasImage = null;
    private boolean debugLogging = false;
    private boolean initialized = false;
    /**
     * Tiles a worker is fetching right now. markLoading refuses a second worker for the same tile,
     * and that worker returns SKIPPED.
     */
    private HashSet<TileLatLng> loadingTiles = new HashSet<>();
    /**
     * Cache-mode tiles with queued or running work. requestTile uses the set to avoid enqueueing
     * duplicates, hasPendingWork refills it after a restart, and onChanged removes a tile when its
     * work finishes.
     */
    private HashSet<TileLatLng> pendingDownloads = new HashSet<>();
    /**
     * Stays null until loadUserTiles runs, which the constructor queues on the worker thread. Once
     * loaded, the map object itself is the lock for its contents.
     */
    private HashMap<TileLatLng, UserTile> userTiles = null;
    private WeakReference<TileViewModel> viewModelRef;

    /**
     * Parallel to the URL array from buildSourceUrls. It is loaded lazily and rebuilt on
     * Settings_Reload.
     */
    private String[] sourceNames = null;

    /**
     * workerHandler runs on the "HgtRepoThread" HandlerThread and serialises initialisation,
     * loading, saving and trimming of the user list. mainHandler runs on the UI thread, which
     * LiveData observation and UI refreshes need.
     */
    private Handler workerHandler;
    private Handler mainHandler;

	private static String DOWNLOAD_TAG_PREFIX = "HtgDownload_";
	private static String TIME_TAG_PREFIX = "HgtTIME_";
    private static String TAG = "HgtRepo";
    private static HgtRepo instance;

	/**
	 * Maps each observed work id to its LiveData so onChanged can detach itself once the work
	 * finishes. It is only touched on the main thread, through startObservingWork and onChanged.
	 */
	HashMap<UUID, LiveData<WorkInfo>> workObservers = new HashMap<>();

    /**
     * The read, save and trim handlers drop any further queued copies of their own message before
     * running, so a burst of requests collapses into a single run.
     */
    private static final int HANDLER_INIT_WORK_REQ = 501;
    private static final int HANDLER_READ_USER_REQ = 502;
    private static final int HANDLER_SAVE_USER_REQ = 503;
    private static final int HANDLER_TRIM_USER_REQ = 504;

    private static final int HANDLER_START_FAKE_WORK_REQ = 511;
    private static final int HANDLER_REFRESH_USER_REPLY = 512;

    /**
     * Delays in milliseconds that batch UI refreshes. Progress callbacks use the larger one, so
     * frequent updates become fewer list posts.
     */
    private static final int HANDLER_DELAYED_MESSAGE_TIME = 100;
    private static final int HANDLER_DELAYED_MESSAGE_TIME_LARGER = 300;

    Bitmap fallbackBitmap = null;


    /**
     * Built once, on first use, for hosts that need the bundled certificate. Access goes through a
     * lock on the HgtRepo class.
     */
    private static SSLContext sslContext = null;

    /**
     * Starts the background thread and queues initialisation and the user-list load. Messages on
     * one Looper run in the order sent, so initWork finishes before loadUserTiles starts.
     */
    private HgtRepo() {
        debugLogging = (Settings.getSavedLogLevel().isMediumOrAbove());
        if (debugLogging)
            Log.d(TAG, "INIT");

        HandlerThread thread = new HandlerThread("HgtRepoThread");
        thread.start();

        workerHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_INIT_WORK_REQ:
                        initWork();
                        return;
                    case HANDLER_READ_USER_REQ:
                        // Pending duplicates are removed first; the single run that follows loads
                        // the current state anyway.
                        workerHandler.removeMessages(HANDLER_READ_USER_REQ);
                        loadUserTiles();
                        return;
                    case HANDLER_SAVE_USER_REQ:
                        workerHandler.removeMessages(HANDLER_SAVE_USER_REQ);
                        saveUserTiles();
                        return;
                    case HANDLER_TRIM_USER_REQ:
                        workerHandler.removeMessages(HANDLER_TRIM_USER_REQ);
                        trimUserTiles();
                        return;
                }
            }
        };

        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_START_FAKE_WORK_REQ:
                        //Puts a Work in queue that does no work.
                        startFakeWork();
                        return;
                    case HANDLER_REFRESH_USER_REPLY:
                        //Sends the update to the UI
                        mainHandler.removeMessages(HANDLER_REFRESH_USER_REPLY);
                        refreshUserTiles();
                        return;
                }
            }
        };

        // These run later on HgtRepoThread, so the constructor returns before WorkManager is set
        // up or the user list has been read.
        workerHandler.sendEmptyMessage(HANDLER_INIT_WORK_REQ);
        workerHandler.sendEmptyMessage(HANDLER_READ_USER_REQ);
    }

    /**
     * Looks up the remote size of a newly added user tile. The size is stored only if the tile is
     * still listed, not yet downloaded (state 3), and has no size yet; -1 records a failed lookup.
     * Afterwards a UI refresh is posted to the main thread.
     */
    private class TileSizeTask extends AsyncTask<TileLatLng, Void, Void> {
        Context context;

        @Override
        protected void callOnPreExecute() {
            super.callOnPreExecute();
            context = ARLabsApp.getAppContext();
        }

        @Override
        protected Void runInBackground(TileLatLng... coords) {
            TileLatLng tile = coords[0];
            long fileSize = getRemoteFileSize(tile);
            // The lookup happens outside the lock because it is a network call. Only the update of
            // the shared UserTile holds the map lock.
            synchronized (userTiles) {
                UserTile userTile = userTiles.get(tile);
                if (userTile != null && userTile.mState != 3 &&
                        userTile.mFileSize <= 0) {
                    if (fileSize > 0)
                        userTile.mFileSize = fileSize;
                    else
                        userTile.mFileSize = -1;
                }
            }
            return null;
        }

        @Override
        protected void callOnPostExecute(Void dummy) {
            super.callOnPostExecute(dummy);
            mainHandler.sendEmptyMessage(HANDLER_REFRESH_USER_REPLY);
        }

    }

    /**
     * Only the first configured source is asked, so the size shown may come from a different
     * server than the one that ends up serving the file.
     */
    private long getRemoteFileSize(TileLatLng tile) {
        String strURL = getPrimaryUrl(tile);
        long fileSize = fetchRemoteFileSize(strURL);
        return fileSize;
    }

    /**
     * The listener is held weakly. Callers must keep their own strong reference, or the listener
     * is dropped silently before notification.
     */
    public void addListener(TileListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Returns true when a download was queued or one is already pending, and false only for a
     * blacklisted cache-mode tile. USER requests never check the blacklist.
     */
    public boolean requestTile(final TileLatLng tile, final Mode mode) {
        boolean fIsPending;
        boolean fIsBlackListed = false;

        // A user tile counts as pending unless it is absent or in state 4 (failed) or 5
        // (cancelled). For example, re-requesting a tile in state 4 enqueues a new download, and
        // the tile stays in state 4 until the new WorkInfo updates it.
        if (mode == Mode.USER) {
            boolean fExisting;
            synchronized(userTiles) {
                final UserTile existingTile = userTiles.get(tile);
                fExisting = existingTile != null &&
                        !(existingTile.mState == 4 || existingTile.mState == 5);
                if (existingTile == null) {
                    final UserTile userTile = new UserTile(tile);
                    userTile.mState = 1;
                    userTiles.put(tile, userTile);
                    computeTileFileSize(tile);
                }
            }
            fIsPending = fExisting;
        } else {
            // Only cache modes check the blacklist, so a user can still force a download of a
            // blacklisted tile.
            fIsBlackListed = Status.getInstance().mHgtTilesBlackList.isBlacklisted(tile);
            if (fIsBlackListed && debugLogging)
                Log.d(TAG, "Requested download of BLACKLISTED Tile: " + tile.toTileName());
            if (!fIsBlackListed) {
                synchronized (pendingDownloads) {
                    // Set.add returns false when the tile is already present, which means another
                    // cache download of it is queued or running.
                    fIsPending = !pendingDownloads.add(tile);
                }
            } else
                fIsPending = false;
        }

        // Also reached for a user tile that is already listed and not failed or cancelled, so no
        // second job is enqueued.
        if (fIsPending) {
            if (debugLogging)
                Log.d(TAG, "Requested already downloading Tile: " + tile.toTileName());
            return true;
        }

        if (!fIsBlackListed) {
            if (debugLogging)
                Log.d(TAG, "Requested download of Tile: " + tile.toTileName() + " Mode: " + mode.getTag());

            //Enqueue the download on the worker thread.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    enqueueDownload(tile, mode);
                }
            });
        }

        // A pending tile has already returned true above, so false here means the cache-mode tile
        // was blacklisted and nothing was enqueued.
        return !fIsBlackListed;
    }

    /**
     * Returns from the memory cache first. Otherwise it checks the world area: ocean tiles get a
     * constant tile that is not cached, NoData gives null, and land tiles are read from disk if a
     * file exists. A land tile without a file gives null, and the caller must requestTile. The
     * disk read is synchronous on the caller's thread.
     */
    @Nullable
    public DemTile getTile(final TileLatLng tile) {
        DemTile cachedTile;
        synchronized (memoryCache) {
            cachedTile = memoryCache.get(tile);
        }

        //If not in cache, need to load tile from disk.
        if (cachedTile == null) {
            // Needs the world-areas raster; if it cannot be decoded, the result is NoData and the
            // method returns null.
            final UsgsWorldAreas area = getWorldArea(tile);

            //If world area is ocean, do not attempt to read the file, return a constant tile with fallback value.
            if (area == UsgsWorldAreas.Ocean)
                return createFallbackTile(tile);

            else if (area != UsgsWorldAreas.NoData) {
                final File tileFile = findTileFile(tile);
                if (tileFile != null) {
                    if (debugLogging) {
                        Log.d(TAG, "Loading from disk Tile: " + tile.toTileName());
                    }
                    cachedTile = loadTileFromDisk(tile);
                }else {
                    if (debugLogging) {
                        Log.d(TAG, "Requested not present Tile: " + tile.toTileName());
                    }
                }
            }else
                Log.w(TAG, "Requested Tile " + tile.toTileName() + " with NO DATA");
        }

        return cachedTile;
    }

    /**
     * Ocean tiles get constant elevations. A tile with latitude in [36,48) and longitude in
     * [46,55) gets -29, tile (47, -87) gets 179, and every other tile uses ConstantTile's default.
     */
    private DemTile createFallbackTile(final TileLatLng tile) {
        if (tile.mLat >= 36 && tile.mLat < 48 && tile.mLon >=46 && tile.mLon < 55)
            return new ConstantTile(tile, -29);
        if (tile.mLat == 47 && tile.mLon == -87)
            return new ConstantTile(tile, 179);

        return new ConstantTile(tile);
    }


    /**
     * First removes the tiles from the map under its lock, schedules a save and refreshes the UI.
     * Then, outside the lock, it deletes each tile's file from the user directory, even for tiles
     * that were not listed. The tile containing the last known location is moved to the default
     * cache directory instead, so findTileFile can still find it.
     */
    public void removeUserTiles(List<TileLatLng> listTiles) {
        synchronized (userTiles) {
            String strToDelete =new String();
            for (final TileLatLng latLng : listTiles) {
                final UserTile existingTile = userTiles.get(latLng);
                if (existingTile != null) {
                    userTiles.remove(latLng);
                    strToDelete = strToDelete + (debugLogging ? (" " + latLng.toTileName()) : "");
                }
            }
            if (debugLogging)
                Log.d(TAG, "Removed User Tiles:" + strToDelete);
            scheduleSave();
            mainHandler.sendEmptyMessage(HANDLER_REFRESH_USER_REPLY);
        }
        // Converting the last location to a TileLatLng makes equals compare tiles, so any position
        // inside a tile matches that tile.
        LatLng myLocation = Status.getInstance().lastLocation==null? null: new TileLatLng(Status.getInstance().lastLocation);
        //Finally remove the files, after updating the user list.
        for (final TileLatLng latLng : listTiles) {
            final File userFile = getUserTileFile(latLng);
            if (userFile.exists()) {
                //The tile of the current position is moved to the default location instead of being deleted.
                if (myLocation != null && myLocation.equals(latLng)) {
                    File defDestFile = getDefaultTileFile(latLng);
                    FileUtils.moveFile(userFile, defDestFile);
                }
                // After a successful move the user file no longer exists. If the move failed, the
                // file is deleted here like any other.
                if (userFile.exists())
                    userFile.delete();
            }
        }
    }

    /**
     * Runs on the main thread from HANDLER_REFRESH_USER_REPLY, and only when a ViewModel is still
     * reachable. It posts a sorted list of copies, so the UI never shares UserTile objects with
     * workers.
     */
    private void refreshUserTiles() {
        TileViewModel model = viewModelRef != null ? viewModelRef.get() : null;
        if (model != null) {
            ArrayList<UserTile> listUsers = new ArrayList<>();
            // Covers a refresh that arrives before the worker thread has finished loading the
            // list. loadUserTiles returns at once if it is already loaded.
            if (userTiles == null)
                loadUserTiles();
            synchronized (userTiles) {
                listUsers.ensureCapacity(userTiles.size());
                for (Map.Entry<TileLatLng, UserTile> userLatLng : userTiles.entrySet()) {
                    final UserTile srcUser = userLatLng.getValue();
                    UserTile userTile = new UserTile(srcUser);
                    listUsers.add(userTile);
                }
            }
            // Sorted by TileLatLng order through UserTile.compareTo.
            Collections.sort(listUsers);
            model.tiles.postValue(listUsers);
        }
    }

    //Private methods
    private OneTimeWorkRequest buildDownloadWork(final TileLatLng tile, final Mode mode) {

        // Builds the request that downloads one tile. The tags carry the tile name, which
        // tileFromTags recovers; the mode tag, which modeFromTags recovers; and a creation time
        // that isTimedOut compares against. The input data carries the source URLs and names, and
        // a target path in the user directory for USER mode or the default cache directory
        // otherwise.
        if (sourceNames == null)
            loadSourceNames();

        String strTileName = tile.toTileName();
        final String[] strURLs = buildSourceUrls(tile);
        final File localFile = getTargetFile(tile, mode);
        Data inputData = HtgDownloadWorker.buildInputData(strURLs, sourceNames, localFile.getPath(), tile);

        final Constraints workConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The request needs a network connection, and its result is kept for an hour. It asks to
        // run expedited and runs as normal work when the expedited quota is exhausted.
        final OneTimeWorkRequest tileDownloader = new OneTimeWorkRequest.Builder(HtgDownloadWorker.class)
                .addTag(strTileName)
                .addTag(mode.getTag())
                .addTag(newTimeTag())
                .setConstraints(workConstraints)
                .keepResultsForAtLeast(1, TimeUnit.HOURS)
                .setInputData(inputData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        return tileDownloader;
    }

    /**
     * A request for HtgFakeWorker, which succeeds immediately. It needs a network connection, its
     * result is kept for one minute, and it is tagged with the NONE mode.
     */
    private OneTimeWorkRequest buildFakeWork() {
        Data inputData = new Data.Builder()
                .build();

        final Constraints workConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final OneTimeWorkRequest tileRequest = new OneTimeWorkRequest.Builder(HtgFakeWorker.class)
                .addTag(Mode.NONE.getTag())
                .setConstraints(workConstraints)
                .keepResultsForAtLeast(1, TimeUnit.MINUTES)
                .setInputData(inputData)
                .build();

        return tileRequest;
    }

    /**
     * On success the tile is cached and its blacklist entry cleared. On any exception the failure
     * is logged and reported, and discardTile deletes the file, marks a listed user tile as failed
     * and counts a blacklist failure; the method then returns null.
     */
    private ShortBufferTile loadTileFromDisk(TileLatLng tile)
    {
        ShortBufferTile shortTile = null;
        try {
            shortTile = readTileFromZip(tile);
            if (shortTile != null) {
                cacheTile(shortTile);
                Status.getInstance().mHgtTilesBlackList.removeEntry(tile); //If successful, clear the blacklist
                return shortTile;
            }
        } catch (Exception e) {
            if (debugLogging)
                Log.d(TAG, "Failed to readHgtFile");
            ARLabsApp.getInstance().logFailure("Log_HgtRepo", "ReadHgt");
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(String.format("Reading elevation file: %s", getTileFileName(tile)));
            FirebaseCrashlytics.getInstance().recordException(e);
            shortTile = null;
            // Deleting the unreadable file means the next request downloads it again rather than
            // failing on the same data.
            discardTile(tile);
        }

        return shortTile;
    }

    /**
     * Decodes the raster at most once, under the instance lock. If decoding throws, the image
     * stays null, and getWorldArea keeps retrying and returns NoData.
     */
    private void loadWorldAreasImage() {
        try {
            synchronized (this) {
                if (worldAreasImage == null) {
                    Resources resources = ARLabsApp.getAppContext().getResources();
                    worldAreasImage = BitmapFactory.decodeResource(resources, R.raw.world_areas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or replaces the tile under its bounds. If the cache then holds more than four tiles,
     * a linear scan evicts the one with the smallest lastAccessTime.
     */
    private void cacheTile(ShortBufferTile tile) {
        synchronized (memoryCache) {
            memoryCache.put(tile.bounds, tile);
            int nCacheLimit = 4;
            // At most one entry is removed per insert, which is enough because each insert adds at
            // most one.
            if (memoryCache.size() > nCacheLimit) {
                ShortBufferTile minTile = null;
                for (Map.Entry<TileLatLng, ShortBufferTile> entry : memoryCache.entrySet()) {
                    if (minTile == null || entry.getValue().lastAccessTime < minTile.lastAccessTime)
                        minTile = entry.getValue();
                }
                memoryCache.remove(minTile.bounds);
            }
        }
    }

    /**
     * Does nothing and reports success. startFakeWork enqueues it when initWork finds unfinished
     * downloads.
     */
    public static class HtgFakeWorker extends Worker {
        public HtgFakeWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            return ListenableWorker.Result.success();
        }
    }

    /**
     * Downloads one tile for WorkManager. It tries each source URL in order, moves the result to
     * the tile's final location, and reports the outcome through output data. It also serves as
     * the progress listener that feeds percentages into the user tile list.
     */
    public static class HtgDownloadWorker extends Worker implements DownloadProgressListener {
        /**
         * Skipping before the lock (no URLs, no target path, user tile gone, or timed out) leaves
         * the result at FAILURE. SKIPPED means only that another worker already held the tile.
         */
        public static enum DownloadResult { SUCCESS, FAILURE, RETRY, SKIPPED };

        /**
         * Obtained without initialize, so in a process where only workers have run,
         * repo.initialized is false. The downloaded tile is then neither loaded into memory nor
         * sent to listeners.
         */
        private HgtRepo repo = getOrCreateInstance();

        /**
         * Points at the live entry in repo.userTiles rather than a copy, so progress written here
         * shows up in the next UI snapshot.
         */
        private UserTile userTile;

        public HtgDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        /**
         * Returns the final tile path, or "" when the work had no resulting file.
         */
        public static String getLocalFilePath(final Data resultData) {
            return resultData.getString("Out_LocalFileDst");
        }

        /**
         * A missing value, or a value that names no DownloadResult, counts as FAILURE.
         */
        public static DownloadResult getResult(final Data resultData) {
            String strResult = resultData.getString("Out_Result");

            if (strResult != null) {
                try {
                    DownloadResult result = DownloadResult.valueOf(strResult);
                    return result;
                } catch (Exception e) {
                }
            }
            return DownloadResult.FAILURE;
        }

        /**
         * SKIPPED, FAILURE and SUCCESS all pass outputData through the same call; the outcome
         * travels in Out_Result and is read back with getResult. Only RETRY takes another path.
         */
        public static ListenableWorker.Result buildResult(final DownloadResult result, final Data outputData) {
            // Because SKIPPED and FAILURE also finish as success, a WorkInfo in state SUCCEEDED
            // does not prove the file exists. updateUserTileState and getTile therefore check
            // Out_Result or the disk.
            switch (result) {
                case SKIPPED:
                case FAILURE:
                    return  ListenableWorker.Result.success(outputData);
                case RETRY:
                    return ListenableWorker.Result.retry();
                default:
                case SUCCESS:
                    return ListenableWorker.Result.success(outputData);
            }
        }

        /**
         * The key names must match those read in doWork. The URL and name arrays are
         * index-aligned, so name i labels URL i in logs and analytics.
         */
        public static Data buildInputData(
                final String[] paramRemoteFileSrcs,
                final String[] paramRemoteNamesSrcs,
                final String paramLocalFileDst,
                final TileLatLng tile) {

            return new Data.Builder()
                    .putStringArray("In_RemoteFileSrc", paramRemoteFileSrcs)
                    .putStringArray("In_RemoteSrc", paramRemoteNamesSrcs)
                    .putString("In_LocalFileDst", paramLocalFileDst)
                    .putDouble("In_DemTile_Lat", tile.mLat)
                    .putDouble("In_DemTile_Lng", tile.mLon)
                    .build();
        }

        @SuppressWarnings("Unused")
        @Override
        @NonNull
        public ListenableWorker.Result doWork() {
            // Starts as FAILURE so that every early skip reports failure unless a later step
            // changes it.
            DownloadResult result = DownloadResult.FAILURE;

            final Data inputData = getInputData();

            final String[] remoteFilesNames = inputData.getStringArray("In_RemoteFileSrc");
            final String[] strRemoteSources = inputData.getStringArray("In_RemoteSrc");

            final String localFileName = inputData.getString("In_LocalFileDst");
            final double tileLat = inputData.getDouble("In_DemTile_Lat", Double.NaN);
            final double tileLng = inputData.getDouble("In_DemTile_Lng", Double.NaN);
            final TileLatLng tile = new TileLatLng(tileLat, tileLng);

            // Mode comes from the request tags, and is NONE when no tag carries the prefix.
            Mode mode = modeFromTags(getTags());
            // An empty URL array also skips, which keeps the source loop below from running with
            // no opResult.
            boolean fSkip = remoteFilesNames == null || remoteFilesNames.length == 0 || localFileName==null;

            //Read user tiles to update the download state
            repo.loadUserTiles();
            // The list is loaded just above because this worker may run before the constructor's
            // queued load. A user tile removed from the list in the meantime cancels its download.
            if (!fSkip && mode==Mode.USER) {
                userTile = repo.userTiles.get(tile);
                if (userTile != null)
                    userTile.mPercentDownload = Float.NaN;

                fSkip |= (userTile == null);
                if (fSkip && repo.debugLogging)
                    Log.d(TAG, "DEM User tile " + tile.toTileName() + " not in list, download aborted");

            }

            // Uses the time tag set when the request was built. For example, CACHE work created at
            // T that starts running at T plus six minutes has 360,000 ms > 300,000 ms and is
            // skipped.
            boolean fTimedOut = isTimedOut(mode, getTags());
            if (!fSkip && fTimedOut) {
                ARLabsApp.getInstance().createEventWithParam("Log_HgtRepo", "DownloadTimeout")
                        .addParam("Tile", tile.toTileName())
                        .send();
                if (repo.debugLogging)
                    Log.d(TAG, "DEM tile " + tile.toTileName() + " has timed out");
                fSkip = true;
            }

            File localFileDst = null;
            File fileResult = null;

            if (!fSkip) {

                localFileDst = new File(localFileName);
                String strRemoteFileUsed = "";

                if (repo.debugLogging)
                    Log.d(TAG, "Start loading DEM tile " + tile.toTileName());

                boolean fLocked = false;
                try {
                    // Only one worker may fetch a given tile at a time. The finally block releases
                    // the mark even when the download throws.
                    fLocked = repo.markLoading(tile);
                    if (fLocked) {
                        // A file already present in the user, external or internal directory means
                        // no network access. The result is SUCCESS, and the file may still be
                        // moved below.
                        fileResult = repo.findTileFile(tile);
                        if (fileResult == null) {
                            final long stamp = SystemClock.elapsedRealtime();
                            // There may be fewer names than URLs; missing names become "" in logs.
                            final int nNumSources = strRemoteSources.length;

                            String strCurrSource = nNumSources > 0 ? strRemoteSources[0] : "";
                            HgtResult opResult = null;
                            // Redirected and Download_Fail move on to the next source. Any other
                            // outcome stops the loop. For example, if the first source redirects
                            // and the second returns a zip, the result is Downloaded from the
                            // second.
                            for (int i = 0; i < remoteFilesNames.length; ++i) {
                                strCurrSource = (i < strRemoteSources.length) ? strRemoteSources[i] : "";
                                strRemoteFileUsed = remoteFilesNames[i];
                                // downloadFile returns AlreadyPresent when the temporary target
                                // already exists, which also counts as success here.
                                opResult = downloadFile(strRemoteFileUsed, localFileDst, strCurrSource, this);
                                if (opResult.isFailure())
                                    continue;

                                if (opResult.isSuccess()) {
                                    long timElapsedMs = SystemClock.elapsedRealtime() - stamp;
                                    ARLabsApp.getInstance().createEventWithParam("Log_HgtRepo", "Downloaded")
                                            .addParam("Source", strCurrSource)
                                            .addParam("Tile", tile.toTileName())
                                            .addLongParam("Size", localFileDst.length())
                                            .addLongParam("TimeMs", timElapsedMs)
                                            .send();
                                    result = DownloadResult.SUCCESS;
                                    if (userTile != null)
                                        userTile.mPercentDownload = 100.0f; //Post 100 at the end
                                    if (repo.debugLogging)
                                        Log.d(TAG, String.format("Loaded DEM tile %s in %.1f sec from %s", tile.toTileName(), timElapsedMs/1000.0f, strCurrSource));
                                }
                                //Only the failures above move on to the next source
                                break;
                            }
                            // Reached when the last result tried was a failure,
                            // Download_Interrupted or LocalDisk_Fail.
                            if (opResult != null && !opResult.isSuccess()) {
                                ARLabsApp.getInstance().createEvent("Log_HgtRepo")
                                        .addIndexedParam("event_type", "NotDownloaded")
                                        .addParam("HgtResult", opResult.toString())
                                        .addParam("Tile", tile.toTileName())
                                        .send();
                                // With no network the result becomes RETRY, so WorkManager runs
                                // the job again once its network constraint is met; with a network
                                // it stays FAILURE.
                                result = NetworkUtils.isNetworkConnected() ? result : DownloadResult.RETRY;
                                if (repo.debugLogging)
                                    Log.d(TAG, "Failed loading DEM tile " + tile.toTileName());
                            }

                        }else {
                            localFileDst = fileResult;
                            result = DownloadResult.SUCCESS;
                        }

                        // The final location depends on whether the tile is listed as a user tile
                        // now, not on the mode used when the request was built.
                        if (result==DownloadResult.SUCCESS) {
                            // For example, a cache-mode download of a tile that the user has since
                            // added moves into the user directory here. If the move fails, the
                            // result turns into FAILURE.
                            fileResult = repo.getTileFile(tile);
                            boolean fRenamed = true;
                            if (!FileUtils.isSameFile(localFileDst, fileResult)) {
                                fRenamed = FileUtils.moveFile(localFileDst, fileResult);
                            }
                            if (!fRenamed) {
                                result = DownloadResult.FAILURE;
                                if (repo.debugLogging)
                                    Log.d(TAG, "Failed moving DEM tile " + tile.toTileName() + " from " + localFileDst.getAbsolutePath() + " to " + fileResult.getAbsolutePath());
                            }
                        }
                    } else
                        result = DownloadResult.SKIPPED;
                } finally {
                    // Released only if this worker took the mark, so a skipped worker does not
                    // release another worker's lock.
                    if (fLocked)
                        repo.removeLoading(tile);
                }

            }

            //Read the file into the memory cache, when the work is finished
            if (result == DownloadResult.SUCCESS && repo.initialized && mode.isCacheMode())
                repo.loadTileFromDisk(tile);

            //Prepare result
            final Data outputData = new Data.Builder()
                    .putString("Out_Result", result.toString())
                    .putString("Out_LocalFileDst", fileResult != null ? fileResult.getPath() : "")
                    .putDouble("Out_DemTile_Lat", tileLat)
                    .putDouble("Out_DemTile_Lng", tileLng)
                    .build();

            // Output keys are Out_Result, Out_LocalFileDst (the final path or "") and the tile
            // coordinates. buildResult maps everything except RETRY to WorkManager success.
            if (repo.debugLogging)
                Log.d(TAG, String.format("Worker returning %s", result.toString()));

            return buildResult(result, outputData);
        }

        @NonNull
        @Override
        public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
            return super.getForegroundInfoAsync();
        }

        /**
         * Writes the percentage into the shared UserTile and schedules a UI refresh after 300 ms;
         * the refresh handler drops duplicates, so frequent calls post only a few lists. Returning
         * false once WorkManager has stopped the work makes downloadFile cancel.
         */
        @Override
        public boolean onProgress(float fPercentage) {
            if (userTile != null) {
                userTile.mPercentDownload = fPercentage;
                repo.mainHandler.sendEmptyMessageDelayed(HANDLER_REFRESH_USER_REPLY, HANDLER_DELAYED_MESSAGE_TIME_LARGER);
            }
            return !isStopped();
        }
    }

    /**
     * Searches the user directory, then external cache, then internal cache, and returns the first
     * existing file. A tile kept in several places is always read from the user copy.
     */
    private static File findTileFile(final TileLatLng tile) {
        final String strFileName = getTileFileName(tile);

        final File userTileDir = getUserTileDir();
        File downloadedFile = new File(userTileDir, strFileName);
        if (downloadedFile.exists())
            return downloadedFile;

        final File externalTileDir = getExternalTileDir();
        downloadedFile = new File(externalTileDir, strFileName);
        if (downloadedFile.exists())
            return downloadedFile;

        final File internalTileDir = getInternalTileDir();
        downloadedFile = new File(internalTileDir, strFileName);
        if (downloadedFile.exists())
            return downloadedFile;

        return null;
    }

    private static File getUserTileFile(final TileLatLng tile) {
        final String strFileName = getTileFileName(tile);
        final File userTileDir = getUserTileDir();
        return new File(userTileDir, strFileName);
    }

    /**
     * A listed user tile goes to the user directory whatever its state; every other tile goes to
     * the default cache directory.
     */
    private File getTileFile(final TileLatLng tile) {
        boolean fIsUser = false;
        synchronized(userTiles) {
            final UserTile existingTile = userTiles.get(tile);
            fIsUser = (existingTile != null);
        }
        return fIsUser? getUserTileFile(tile): getDefaultTileFile(tile);
    }

    /**
     * Chosen when the request is built, so doWork may later move the file if the tile's user
     * status has changed.
     */
    private static File getTargetFile(final TileLatLng tile, final Mode mode) {
        return (mode == Mode.USER) ? getUserTileFile(tile) : getDefaultTileFile(tile);
    }

    /**
     * Uses the external cache directory when it is available, and the internal one otherwise.
     */
    private static File getDefaultTileFile(final TileLatLng tile) {
        final String strFileName = getTileFileName(tile);
        final File internalTileDir = getCacheDirectory();
        return new File(internalTileDir, strFileName);
    }

    /**
     * Acts only if a file exists. It deletes the first file found, marks a listed user tile as
     * failed (state 4) and saves, then records one blacklist failure.
     */
    private void discardTile(final TileLatLng tile) {
        File tileFile = findTileFile(tile);
        if (tileFile !=null) {
            tileFile.delete();
            synchronized(userTiles) {
                UserTile userTile = userTiles.get(tile);
                if (userTile != null) {
                    userTile.mState = 4; //Fail
                    scheduleSave();
                }
            }
            Status.getInstance().mHgtTilesBlackList.recordFailure(tile);
        }
    }

    /**
     * The raster has one pixel per integer degree: x = lon + 180 and y = 89 - lat. For example,
     * tile lat 45, lon 7 reads pixel (187, 44), and lat -34, lon -58 reads (122, 123). Coordinates
     * outside the image, or a missing image, give NoData.
     */
    private UsgsWorldAreas getWorldArea(TileLatLng tile)
    {
        UsgsWorldAreas nArea = UsgsWorldAreas.NoData;

        if (worldAreasImage == null)
            loadWorldAreasImage();
        if (worldAreasImage != null) {
            // The int cast truncates toward zero, which is exact for integer tile corners.
            int nX = (int) tile.mLon + 180;
            int nY = 89 - (int) tile.mLat;
            if (nX >= 0 && nX < worldAreasImage.getWidth() && nY >= 0 && nY < worldAreasImage.getHeight()) {
                int nPixColor = worldAreasImage.getPixel(nX, nY);
                nArea = UsgsWorldAreas.fromValue(Color.red(nPixColor));
            } else
                Log.d(TAG, "UsgsWorldArea out of range parameter: " + tile.toString());
        }else
            Log.d(TAG, "UsgsWorldArea invalid image");
        return nArea;
    }

    /**
     * Reads only the first zip entry and decodes it as big-endian 16-bit samples. A missing file,
     * an entry of unknown or invalid size, or truncated data makes it throw.
     */
    @Nullable
    private static ShortBufferTile readTileFromZip(TileLatLng tile) throws Exception {
        File hgtFile = findTileFile(tile);
        if (hgtFile == null)
            throw new Exception("ZippedHgtReadFail: No file found");

        ShortBufferTile shortTile = null;

        Exception error = null;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(hgtFile)));
            final ZipEntry entry = zis.getNextEntry();
            ShortBuffer finalBuf = null;
            if (entry != null) {
                // getSize returns -1 when the zip header does not record the size, which
                // readShortBuffer rejects as invalid.
                int nBytesAvail = (int) entry.getSize();
                ShortBuffer shortBuf = readShortBuffer(zis, nBytesAvail);
                finalBuf = shortBuf;
            }
            zis.close();
            zis = null;
            // Refreshing the modification time on each read makes trimUserTiles treat recently
            // used user tiles as newest.
            hgtFile.setLastModified(System.currentTimeMillis());
            if (finalBuf == null) {
                error = new Exception("ZippedHgtReadFail: No data extracted");
            }else
                shortTile = new ShortBufferTile(tile, finalBuf);
        } catch (Exception e) {
            error = e;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {}
            }
            // Rethrown from finally, so the caller sees either the original exception or "No data
            // extracted", after the stream is closed.
            if (error != null)
                throw error;
        }

        return shortTile;
    }

    /**
     * CACHE_PRIORITY allows 3600000 × 12 = 43,200,000 ms (12 hours) and CACHE allows 300,000 ms (5
     * minutes). Every other mode has 0, meaning no timeout. A missing or unparsable time tag
     * yields 0, which also means no timeout.
     */
    private static boolean isTimedOut(Mode mode, final Set<String> setTags) {
        long timeOut = 0;
        switch (mode) {
            case CACHE_PRIORITY:
                timeOut = 3600000*12; //12 hours
                break;
            case CACHE:
                timeOut = 300000L; //5 minutes
                break;
        }
        // Timed out only when strictly more time than allowed has passed since the request was
        // built.
        if (timeOut > 0) {
            final long startTime = timestampFromTags(setTags);
            final long currTime = System.currentTimeMillis();
            if (startTime > 0 && currTime - startTime > timeOut)
                return true;
        }

        return false;
    }

    /**
     * Called on the worker thread because it blocks on WorkManager's future. For every unfinished
     * work with a tile tag, it re-attaches the observer and, for cache modes, puts the tile back
     * in pendingDownloads. Returns true if any such work exists; an exception is recorded and ends
     * the scan with what was found so far.
     */
    private boolean hasPendingWork(final Mode mode, long timeoutMs) {
        String strWorkTag = mode.getTag();
        Context context = ARLabsApp.getAppContext();
        WorkManager workManager = WorkManager.getInstance(context);

        boolean fFound = false;
        try {
            ListenableFuture<List<WorkInfo>> futureList = workManager.getWorkInfosByTag(strWorkTag);
            // Blocks until WorkManager answers, which is why this runs only from initWork on
            // HandlerThread.
            List<WorkInfo> curr = futureList.get();
            if (curr != null) {
                for (WorkInfo wi : curr) {
                    final TileLatLng tile = tileFromTags(wi.getTags());
                    if (tile != null && debugLogging)
                        Log.d(TAG, String.format("Pending work of Tile: %s (%s) [%s]", tile.toTileName(), wi.getState().toString(), mode.toString()));
                    if (tile != null && !wi.getState().isFinished()) {
                        fFound = true;
                        observeWork(wi.getId());
                        // Restores the dedupe state that requestTile relies on, since
                        // pendingDownloads starts empty in a new process.
                        if (mode.isCacheMode())
                            synchronized (pendingDownloads) {
                                pendingDownloads.add(tile);
                            }
                        if (debugLogging)
                            Log.d(TAG, "Initial register to pending downloading of Tile: " + tile.toTileName());
                    }
                }
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return fFound;
    }

    @Nullable
    private String getSourceUrl(final TileLatLng tile, Sources source) {
        return buildSourceUrl(null, tile, source);
    }

    /**
     * Passing area0 lets buildSourceUrls compute the world area once for all sources; null
     * computes it here. The S3 URL does not use the area. An unhandled source returns null.
     */
    @Nullable
    private String buildSourceUrl(final UsgsWorldAreas area0, final TileLatLng tile, final Sources source) {
        String strURL = null;

        switch(source) {
            case USGS:
                final UsgsWorldAreas area = (area0 == null)? getWorldArea(tile): area0;
                strURL = buildUsgsUrl(area, tile);
                break;
            case OwnServer:
                final UsgsWorldAreas area1 = (area0 == null)? getWorldArea(tile): area0;
                strURL = buildOwnServerUrl(area1, tile);
                break;
            case OwnS3Server:
                strURL = buildOwnS3Url(tile);
                break;
        }
        return strURL;
    }


    /**
     * Copies a WorkInfo state into the listed user tile and returns false when the tile is not
     * listed. SUCCEEDED maps to 3 or 4 according to Out_Result, and SKIPPED leaves state 0, which
     * changes nothing. Only a real change updates the tile and schedules a UI refresh after 100
     * ms.
     */
    private boolean updateUserTileState(TileLatLng tile, WorkInfo workInfo) {
        //Update the userTiles list from the enqueued download.
        loadUserTiles();
        synchronized (userTiles) {
            UserTile userTile = userTiles.get(tile);
            if (userTile == null)
                return false;
            int state = 0;
            switch (workInfo.getState()) {
                case ENQUEUED:
                case BLOCKED:
                    state = 1;
                    break;
                case RUNNING:
                    state = 2;
                    break;
                // A SKIPPED result leaves state 0 here, so the tile keeps whatever state another
                // worker gives it.
                case SUCCEEDED: {
                    HtgDownloadWorker.DownloadResult result = HtgDownloadWorker.getResult(workInfo.getOutputData());
                    if (result == HtgDownloadWorker.DownloadResult.SUCCESS)
                        state = 3;
                    else if (result == HtgDownloadWorker.DownloadResult.FAILURE)
                        state = 4;
                }
                break;
                case FAILED:
                    state = 4;
                    break;
                case CANCELLED:
                    state = 5;
                    break;
            }
            // When the state becomes 3, the size is taken from the final file, replacing the
            // remote size estimate.
            if (state != 0 && state != userTile.mState) {
                userTile.mState = state;
                if (state == 3) {
                    String strDest = HtgDownloadWorker.getLocalFilePath(workInfo.getOutputData());
                    userTile.updateFileSize(strDest);
                }
                mainHandler.sendEmptyMessageDelayed(HANDLER_REFRESH_USER_REPLY, HANDLER_DELAYED_MESSAGE_TIME);
            }
        }
        return true;
    }

    /**
     * Set.add is true only for the first caller, so the set acts as a per-tile lock among workers.
     */
    private boolean markLoading(TileLatLng tile) {
        synchronized (loadingTiles) {
            return loadingTiles.add(tile);
        }
    }

    private void removeLoading(TileLatLng tile) {
        synchronized (loadingTiles) {
            loadingTiles.remove(tile);
        }
    }

    /**
     * Users at the pro, licensed or paid level have no limit. If the list is not loaded yet,
     * fTooMany stays true and a trim is queued anyway; trimUserTiles then loads the list and
     * checks again.
     */
    private void checkUserTileLimit() {
        final Settings settings = Settings.getInstance();
        if (settings.getUserLevel().isProOrLicensed() || settings.getUserLevel().isPaidTier())
            return; //No limit to user tiles

        // Treated as too many when unknown, because the queued trim re-checks after loading.
        boolean fTooMany = true;
        if (userTiles != null) {
            synchronized (userTiles) {
                fTooMany = userTiles.size() > settings.getMaxUserTiles();
            }
        }
        //The trim runs on the worker handler
        if (fTooMany)
            workerHandler.sendEmptyMessage(HANDLER_TRIM_USER_REQ);
    }

    /**
     * Runs on the worker thread. When the list exceeds the limit, each tile gets its file's
     * modification time, or 0 if the tile is not downloaded or has no file. The tiles are sorted
     * oldest first, and all but the newest nMaxTiles are removed with their files.
     */
    private void trimUserTiles() {
        final Settings settings = Settings.getInstance();
        loadUserTiles();
        int nTiles;
        synchronized (userTiles) {
            nTiles = userTiles.size();
        }
        final int nMaxTiles = settings.getMaxUserTiles();
        if (nTiles > nMaxTiles) {
            if (debugLogging)
                Log.d(TAG, "Erase exceding User Tiles");

            //Pairs of (last modification time, tile); tiles not downloaded count as oldest
            ArrayList<Pair<Long, TileLatLng>> listTiles = new ArrayList<>();
            synchronized (userTiles) {
                for (Map.Entry<TileLatLng, UserTile> entry : userTiles.entrySet()) {
                    final UserTile userTile = entry.getValue();
                    long lastModified;
                    File tileFile;
                    if (userTile.mState == 3 && (tileFile = findTileFile(userTile.mTile)) != null)
                        lastModified = tileFile.lastModified();
                    else
                        lastModified = 0;
                    listTiles.add(Pair.create(lastModified, entry.getKey()));
                }
            }
            // Ascending by timestamp. Tiles with 0 (not downloaded or missing) come first and are
            // removed first.
            Collections.sort(listTiles, new Comparator<Pair<Long, TileLatLng>>() {
                @Override
                public int compare(Pair<Long, TileLatLng> first, Pair<Long, TileLatLng> second) {
                    return Long.compare(first.first, second.first);
                }
            });
            // For example, with 7 tiles and a limit of 5, clearing the last 5 entries leaves the 2
            // oldest, and those 2 are removed.
            if (listTiles.size() > nMaxTiles) {
                //Keep the most recent tiles, remove the others
                listTiles.subList(listTiles.size() - nMaxTiles, listTiles.size()).clear();
                // The pairs left after the clear are exactly the tiles to remove.
                ArrayList<TileLatLng> listToRemove = new ArrayList<>();
                listToRemove.ensureCapacity(listTiles.size());
                for (int i = 0; i < listTiles.size(); ++i)
                    listToRemove.add(listTiles.get(i).second);
                removeUserTiles(listToRemove);
            }
        }
    }


    /**
     * Runs once on the worker thread. It loads the world raster, sets up WorkManager if needed,
     * prunes finished work, and re-observes unfinished downloads of all three modes. If any are
     * found, it posts fake work on the main thread.
     */
    private void initWork() {
        loadWorldAreasImage();
        final Context context = ARLabsApp.getAppContext();

        //Initialize WorkManager with default configuration.
        if (WorkManager.getInstance(context) == null) {
            final Configuration config = new Configuration.Builder().build();
            WorkManager.initialize(context, config);
        }

        // Resume downloading requests from disk.
        final WorkManager workManager = WorkManager.getInstance(context);

        // pruneWork drops finished work records, so the scans below only see work still relevant.
        // A failure is recorded and start-up continues.
        try {
            workManager.pruneWork().getResult().get();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Computed before the condition so all three modes are scanned. The USER call comes first
        // in the condition, so it also always runs despite short-circuiting.
        boolean fPendingPrio = hasPendingWork(Mode.CACHE_PRIORITY, 3600000*12);
        boolean fPendingCache = hasPendingWork(Mode.CACHE, 300000L);
        if (hasPendingWork(Mode.USER, 0) || fPendingPrio || fPendingCache)
            mainHandler.sendEmptyMessage(HANDLER_START_FAKE_WORK_REQ);
    }

    /**
     * Enqueued as unique work named after the NONE tag with REPLACE, so only the newest fake
     * request is kept.
     */
    private void startFakeWork() {
        OneTimeWorkRequest fakeWork =  buildFakeWork();
        WorkManager workManager = WorkManager.getInstance(ARLabsApp.getAppContext());
        workManager.beginUniqueWork(
                Mode.NONE.getTag(),
                ExistingWorkPolicy.REPLACE, fakeWork).enqueue();
        if (debugLogging)
            Log.d(TAG, "Started Fake Work");
    }

    /**
     * One URL per configured source, in the same order as loadSourceNames. An entry may be null
     * (own server not set) or "" (USGS for a non-land area). downloadFile reports both as
     * Download_Fail, so the worker goes on to the next source.
     */
    @NonNull
    private String[] buildSourceUrls(TileLatLng tile) {
        final Sources[] sources = Settings.getInstance().getHgtSources();
        String[] strRes = new String[sources.length];

        final UsgsWorldAreas area = getWorldArea(tile);

        for (int i = 0; i < sources.length; ++i)
            strRes[i] = buildSourceUrl(area, tile, sources[i]);
        return strRes;
    }

    /**
     * Requires at least one configured source; index 0 is the primary one.
     */
    private String getPrimaryUrl(TileLatLng tile) {
        return getSourceUrl(tile, Settings.getInstance().getHgtSources()[0]);
    }

    /**
     * Locked on the instance and guarded by the flag, so listener registration and the limit check
     * happen once per process.
     */
    private synchronized void initialize()
    {
        if (!initialized) {
            initialized = true;

            EventNotifier.getInstance().addListener(this);
            checkUserTileLimit();
        }
    }

    /**
     * The enum names double as display names for sources in logs and analytics.
     */
    private void loadSourceNames() {
        final Sources[] sources = Settings.getInstance().getHgtSources();

        sourceNames = new String[sources.length];

        for (int i = 0; i < sources.length; ++i)
            sourceNames[i] = sources[i].toString();
    }

    @SuppressWarnings("Unused")
    @Override
    public void onEvent(EventNotifier.Event event) {
        // Settings_Reload refreshes logging and source names; a user level change may trigger a
        // trim. Other events are ignored.
        switch(event) {
            case Settings_Reload:
                debugLogging = Settings.getInstance().getLogLevel().isMediumOrAbove();

                loadSourceNames();
                break;
            case UserLevel_Change:
                checkUserTileLimit();
                break;
        }
    }

    /**
     * Runs on the main thread for each state change of an observed work. It updates the user list
     * and, once the work is finished, clears pending state, notifies listeners for cache modes and
     * detaches the observer.
     */
    @Override
    public void onChanged(final WorkInfo workInfo) {
        if (workInfo != null) {
            if (debugLogging)
                Log.d(TAG, String.format("onChanged for Work (%s) of DEM tile %s", workInfo.getState().toString(), tileNameFromTags(workInfo.getTags())));

            WorkInfo.State state = workInfo.getState();
            TileLatLng tile = tileFromTags(workInfo.getTags());

            // Runs for every mode; tiles not in the user list are ignored inside.
            updateUserTileState(tile, workInfo);

            // Finished covers SUCCEEDED, FAILED and CANCELLED. Earlier states only update the user
            // list.
            if (state.isFinished()) {
                Mode mode = modeFromTags(workInfo.getTags());
                if (mode.isCacheMode()) {
                    synchronized (pendingDownloads) {
                        pendingDownloads.remove(tile);
                    }
                }
                // On SUCCEEDED the tile is read via getTile, which may return null when the worker
                // skipped or failed, and a placeholder then takes its place. CANCELLED sends a
                // placeholder marked cancelled. Listeners are told only once initialize has run.
                if (initialized && mode.isCacheMode()) {
                    DemTile demTile = null;
                    if (state == WorkInfo.State.SUCCEEDED) {
                        demTile = getTile(tile);
                    } else if (state == WorkInfo.State.CANCELLED) {
                        demTile = new PlaceholderTile(tile, true);
                    }

                    notifyListeners(demTile!=null? demTile: new PlaceholderTile(tile));
                    if (debugLogging)
                        Log.d(TAG, "Notified DEM tile " + tile.toTileName());
                }

                // Removing the map entry and observer keeps LiveData from holding this repository
                // for work that is done.
                LiveData<WorkInfo> liveData = workObservers.remove(workInfo.getId());
                if (liveData != null)
                    liveData.removeObserver(this);
            }
        }else
        	Log.d(TAG, "onChanged for NULL Work");
    }

    /**
     * Called from onChanged on the main thread. Listener callbacks run while the list lock is
     * held, so a concurrent addListener waits until they return.
     */
    private void notifyListeners(final DemTile tile) {
        synchronized (listeners) {
            Iterator<WeakReference<TileListener>> it = listeners.iterator();
            while (it.hasNext()) {
                TileListener listener = it.next().get();
                if (listener == null) {
                    it.remove();
                } else{
                    listener.onTileLoaded(tile);
                }
            }
        }
    }


    /**
     * Joins the configured server, a key and "/" with the tile file name. Returns null when no S3
     * server is set.
     */
    private String buildOwnS3Url(final TileLatLng tile) {
        final String strServer = Settings.getInstance().getOwnS3ServerUrl();
        if (strServer != null) {
            final String strFileName = getTileFileName(tile);

            String strKey =  ApiKeys.getInstance().getKey(4);

            return strServer + strKey + "/" + strFileName;
        }
        return null;
    }

    /**
     * Formats the resource template with latitude, longitude, area name and a key, then prefixes
     * the configured server. Returns null when no server is set.
     */
    private static String buildOwnServerUrl(final UsgsWorldAreas area, final TileLatLng tile) {
        final String strServer = Settings.getInstance().getOwnServerUrl();
        if (strServer != null) {
            Resources res = ARLabsApp.getAppContext().getResources();
            String strTemplate = res.getString(R.string.user_server_download_url);
            String strKey =  ApiKeys.getInstance().getKey(3);

            // A null Locale applies no localisation, so numbers always use '.' whatever the device
            // language.
            final String strTileSrv = strServer + String.format((Locale) null, strTemplate, tile.mLat, tile.mLon, area.toString(), strKey);
            return strTileSrv;
        }else
            return null;
    }

    /**
     * Non-land areas give "". For land, the template's %s is filled with the area name, for
     * example "Eurasia", and the tile file name is appended. A server URL from Settings overrides
     * the resource template.
     */
    private static String buildUsgsUrl(UsgsWorldAreas area, final TileLatLng tile) {
        String strURL = "";

        if (area.isLand()) {
            // North_America tiles at latitude 55 or above use the alternate name, which lacks the
            // dot before "hgt".
            String strTileName = area == UsgsWorldAreas.North_America && tile.mLat >= 55 ? getAlternateFileName(tile):getTileFileName(tile);
            String strTemplate = Settings.getInstance().getUsgsServerUrl();
            if (strTemplate == null) {
                Resources res = ARLabsApp.getAppContext().getResources();
                strTemplate = res.getString(R.string.primary_download_url);
            }
            strTemplate = String.format(strTemplate, area.toString());

            strURL = strTemplate + strTileName;
        }
        return strURL;
    }

    /**
     * Falls back to internal storage only when getExternalTileDir returns null.
     */
    public static File getCacheDirectory() {
        File dir = getExternalTileDir();
        return dir!=null?dir:getInternalTileDir();
    }

    /**
     * The user directory is in app-private files storage, which the system does not clear as
     * cache.
     */
    public static File getUserTileDir() {
        Context context = ARLabsApp.getAppContext();
        return new File(context.getFilesDir(), "dem");
    }

    public static File getExternalTileDir() {
        Context context = ARLabsApp.getAppContext();
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable())) //Null only for removable media that is not mounted
            return new File(context.getExternalCacheDir(), "dem");
        return null;
    }

    /**
     * Internal cache directory, the last place findTileFile searches.
     */
    public static File getInternalTileDir() {
        Context context = ARLabsApp.getAppContext();
        return new File(context.getCacheDir(), "dem");
    }

    /**
     * For example, a tile named N45E007 by toTileName gives "N45E007.hgt.zip".
     */
    public static String getTileFileName(final TileLatLng tile) {
        return tile.toTileName() + ".hgt.zip";
    }

    /**
     * Differs from getTileFileName only in having no dot before "hgt".
     */
    public static String getAlternateFileName(final TileLatLng tile) {
        return tile.toTileName() + "hgt.zip";
    }

    /**
     * LiveData.observeForever must be called on the main thread, so calls from other threads are
     * posted to mainHandler.
     */
    private void observeWork(final UUID uuid) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startObservingWork(uuid);
        }else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startObservingWork(uuid);
                }
            });
        }
    }

    /**
     * Stores the LiveData under its id so onChanged can remove this observer once the work
     * finishes.
     */
    private void startObservingWork(final UUID uuid) {
        LiveData<WorkInfo> observer = WorkManager.getInstance(ARLabsApp.getAppContext()).getWorkInfoByIdLiveData(uuid);
        if (observer != null) {
            workObservers.put(uuid, observer);
            observer.observeForever(this);
        }
    }

    /**
     * The first tag with the download prefix decides. Tile name and time tags do not start with
     * that prefix.
     */
    private static Mode modeFromTags(final Set<String> setTags) {
        for (String tag : setTags) {
            if (tag.startsWith(DOWNLOAD_TAG_PREFIX)) {
                return Mode.fromString(tag.substring(DOWNLOAD_TAG_PREFIX.length()));
            }
        }
        return Mode.NONE;
    }

    /**
     * The first tag for which TileLatLng.parse returns non-null wins; returns null when no tag
     * parses.
     */
    private static TileLatLng tileFromTags(final Set<String> setTags) {

        for (String tag : setTags) {
            TileLatLng tile = TileLatLng.parse(tag);
            if (tile != null) {
                return tile;
            }
        }
        return null;
    }

    private static String tileNameFromTags(final Set<String> setTags) {
        TileLatLng tile = tileFromTags(setTags);
        return tile!= null? tile.toTileName(): "NOTILE";
    }

    /**
     * Returns 0 for a missing or non-numeric time tag, which isTimedOut treats as no timeout.
     */
    private static long timestampFromTags(final Set<String> setTags) {
        for (String tag : setTags) {
            if (tag.startsWith(TIME_TAG_PREFIX)) {
                try {
                    return Long.parseLong(tag.substring(TIME_TAG_PREFIX.length()));
                }catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * For example, "HgtTIME_" followed by the current epoch milliseconds.
     */
    private static String newTimeTag() {
        final long lTime = System.currentTimeMillis();
        return TIME_TAG_PREFIX + Long.toString(lTime);
    }

    /**
     * Public entry point, which also runs initialize. Workers use getOrCreateInstance so that
     * running a download neither registers for events nor trims tiles.
     */
    public static HgtRepo getInstance() {
        getOrCreateInstance();
        if (!instance.initialized)
            instance.initialize();
        return instance;
    }

    /**
     * Double-checked creation under the class lock, so only one repository and one HandlerThread
     * are created.
     */
    private static HgtRepo getOrCreateInstance() {
        if (instance == null) {
            synchronized (HgtRepo.class) {
                if (instance == null)
                    instance = new HgtRepo();
            }
        }
        return instance;
    }

    /**
     * Does nothing before the singleton exists. Files on disk are untouched.
     */
    public synchronized static void clearMemoryCache() {
        if (instance != null) {
            synchronized (instance.memoryCache) {
                instance.memoryCache.clear();
            }
        }
    }

    /**
     * Keeps only the tile containing the last known location, and only if it was already cached.
     */
    public synchronized static void clearCacheExceptCurrent() {
        if (instance != null) {
            TileLatLng myLocation = Status.getInstance().lastLocation==null? null: new TileLatLng(Status.getInstance().lastLocation);
            synchronized (instance.memoryCache) {
                ShortBufferTile myTile = myLocation!=null? instance.memoryCache.get(myLocation): null;
                instance.memoryCache.clear();
                if (myTile != null) { //Keep the tile of the current position in memory
                    instance.memoryCache.put(myLocation, myTile);
                }
            }
        }
    }

    /**
     * Lazy, double-checked load under the instance lock. A missing file, a saved class that no
     * longer matches (InvalidClassException) or any other error leaves an empty map, so userTiles
     * is never null afterwards.
     */
    private void loadUserTiles() {
        if (userTiles == null) {
            synchronized (this) {
                if (userTiles == null) {
                    try {
                        Context context = ARLabsApp.getAppContext();
                        final String strFile = "UserTiles.bin";
                        // fileList is checked first so that a first run opens no missing file and
                        // logs no error.
                        if (Arrays.asList(context.fileList()).contains(strFile)) {
                            try (FileInputStream fis = context.openFileInput(strFile);
                                 ObjectInputStream is = new ObjectInputStream(fis)) {

                                HashMap<TileLatLng, UserTile> hashDisk = (HashMap<TileLatLng, UserTile>) is.readObject();
                                userTiles = hashDisk;
                            }
                        }
                    }catch (InvalidClassException ice) {
                        //Saved list not compatible: start with an empty one
                    }catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                // Reached after any failure above as well as on a first run.
                if (userTiles == null)
                    userTiles = new HashMap<>();
            }
        }
    }

    /**
     * The 100 ms delay and the handler's removal of queued duplicates collapse several changes
     * into one write.
     */
    private void scheduleSave() {
        if (userTiles != null) {
            workerHandler.sendEmptyMessageDelayed(HANDLER_SAVE_USER_REQ, 100);
        }
    }

    /**
     * Serialises the whole map while holding its lock. On any error the file is deleted, so the
     * next load starts empty rather than reading a partial stream.
     */
    private void saveUserTiles() {
        Context context = ARLabsApp.getAppContext();

        final String strFile = "UserTiles.bin";
        try(FileOutputStream fos = context.openFileOutput(strFile, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);) {

            synchronized (userTiles) {
                objectOutputStream.writeObject(userTiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //Discard the possibly incomplete file
            context.deleteFile(strFile);
        }
    }

    /**
     * Runs on the worker thread and queues the request according to its mode, then starts
     * observing it.
     */
    private void enqueueDownload(final TileLatLng tile, final Mode mode) {
        final String strTileName = tile.toTileName();
        final OneTimeWorkRequest tileDownloader = buildDownloadWork(tile, mode);
        // CACHE_PRIORITY is unique per tile name with KEEP, so a request for a tile whose work is
        // unfinished is dropped. CACHE and USER requests append to one chain per mode and run one
        // after another. USER also schedules a save, because requestTile has just added the entry.
        switch (mode) {
            case CACHE_PRIORITY:
                WorkManager.getInstance(ARLabsApp.getAppContext()).enqueueUniqueWork(strTileName, ExistingWorkPolicy.KEEP, tileDownloader);
                break;
            case CACHE:
                WorkManager.getInstance(ARLabsApp.getAppContext()).enqueueUniqueWork(mode.getTag(), ExistingWorkPolicy.APPEND, tileDownloader);
                break;
            case USER:
                WorkManager.getInstance(ARLabsApp.getAppContext()).enqueueUniqueWork(mode.getTag(), ExistingWorkPolicy.APPEND, tileDownloader);
                scheduleSave();
                break;
        }

        // The id of the request just built is observed whatever the enqueue policy decided.
        UUID libUUID = tileDownloader.getId();
        observeWork(libUUID);


        if (debugLogging)
            Log.d(TAG, "Register to pending downloading of Tile: " + strTileName);
    }

    /**
     * Runs the remote size lookup on the AsyncTask pool, not on the caller's thread.
     */
    private void computeTileFileSize(final TileLatLng tile) {
        new TileSizeTask().executeOnPool(tile);
    }

    /**
     * Fetches one URL into dst. An existing file returns AlreadyPresent. A zip response is
     * streamed in 64 KiB chunks into a temporary file, reporting progress, and moved to dst when
     * complete. Any other content type is logged as Download_Fail, as is any exception.
     */
    private static HgtResult downloadFile(final String strSrc, File dst, final String strDisplaySrc, final DownloadProgressListener listener)
    {
        ReadableByteChannel bchan = null;
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        File cacheFile = null;
        long transferSize = 0;
        HgtResult result = HgtResult.Downloaded;

        try {
            // A directory at dst does not count as present, and the download goes ahead.
            if (dst.exists() && !dst.isDirectory()) {
                return HgtResult.AlreadyPresent;
            }
            //Create the destination directory
            File parentDir = dst.getParentFile();
            // mkdirs returns false when the directory already exists, hence the isDirectory check.
            boolean hasParent = parentDir.mkdirs() || parentDir.isDirectory();
            if (!hasParent) {
                return HgtResult.LocalDisk_Fail;
            }

            long contentLength = -1;
            URL requestURL = new URL(strSrc);
            connection = openTileConnection(requestURL);
            // A connection whose URL host differs from the requested one is reported as
            // Redirected, and its body is not read.
            if (!requestURL.getHost().equals(connection.getURL().getHost())) {
                result = HgtResult.Redirected;
            } else if (isZipContentType(connection.getContentType())) {
                // getContentLength gives -1 when the length is unknown, and progress is then
                // reported as NaN.
                contentLength = connection.getContentLength();
                bchan = Channels.newChannel(connection.getInputStream());
                cacheFile = createTempDownloadFile();
                fos = new FileOutputStream(cacheFile);

                boolean fCancelled = false;
                long pos = 0;
                do {
                    // 64L << 10 is 65,536 bytes per step. transferFrom returns 0 when the source
                    // yields no more bytes, which ends the loop.
                    transferSize = fos.getChannel().transferFrom(bchan, pos, 64L<<10);
                    pos += transferSize;
                    if (listener!=null) {
                        float fPercentage = Float.NaN;
                        if (contentLength > 0) {
                            // For example, contentLength 1,000,000 and pos 131,072 after two
                            // chunks gives 13.1%, capped at 100.
                            fPercentage = Math.min(100.0f, (pos)*100.0f/contentLength);
                        }
                        fCancelled = !listener.onProgress(fPercentage);
                    }

                //Check if interrupted
                }while (transferSize > 0 && !fCancelled);

                // Streams are closed before the move. The fields are nulled so the finally block
                // does not close them again.
                connection.disconnect();
                connection = null;
                bchan.close(); //Close the streams as soon as possible
                bchan = null;
                fos.close();
                fos = null;

                // A last transfer of 0 means the stream ended rather than being cancelled.
                if (transferSize<=0) {
                    boolean fSucceeded = FileUtils.moveFile(cacheFile, dst);
                    if (fSucceeded)
                        result = HgtResult.Downloaded;
                    else {
                        result = HgtResult.LocalDisk_Fail;
                    }
                }else {
                    // Download_Interrupted is neither success nor failure, so the worker stops
                    // instead of trying another source.
                    result = HgtResult.Download_Interrupted;
                    cacheFile.delete();
                }

            }else {
                // The body of a non-zip response is read as text for the log and the crash report.
                String answer = NetworkUtils.readStream(connection.getInputStream());
                connection.disconnect();
                connection = null;

                result = HgtResult.Download_Fail;

                ARLabsApp.getInstance().createEvent("Log_HgtRepo")
                        .addIndexedParam("event_type", "Download")
                        .addParam("Source", strDisplaySrc)
                        .addParam("File", dst.getName())
                        .send();

                FirebaseCrashlytics.getInstance().log("QUERY: " + strSrc);
                FirebaseCrashlytics.getInstance().log("ANSWER: " + answer);
                FirebaseCrashlytics.getInstance().recordException(new Exception("HgtRepo_DownloadFail"));
                Log.w(TAG, "Query error (" + strSrc + ") : " + answer);
            }
        }catch (Exception e) {
            // Every exception, including one from a null or empty URL, becomes Download_Fail, so
            // the worker moves on to the next source.
            result = HgtResult.Download_Fail;

            e.printStackTrace();
            ARLabsApp.getInstance().createEvent("Log_HgtRepo")
                    .addIndexedParam("event_type", "Download")
                    .addParam("Source", strDisplaySrc)
                    .addParam("File", dst.getName())
                    .send();
            ARLabsApp.getInstance().logFailure("Log_HgtRepo", "Download");

            FirebaseCrashlytics.getInstance().log("QUERY: " + strSrc);
            FirebaseCrashlytics.getInstance().log("EXCEPTION: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }finally {
            try {
                if (bchan != null && bchan.isOpen())
                    bchan.close();
                if (fos != null)
                    fos.close();
                if (connection != null)
                    connection.disconnect();
                // A download moved to dst is gone already; any other temp file is deleted here.
                if (cacheFile != null)
                    cacheFile.delete();
            }catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Sends a HEAD request with 3-second timeouts. Returns the content length for a 200 zip
     * response from the requested host, 0 when that length is unknown, and -1 for any error, other
     * host, other content type or other status.
     */
    private static long fetchRemoteFileSize(String strURL) {
        long fileSize = -1;

        HttpURLConnection connection = null;
        try {
            URL requestURL = new URL(strURL);
            connection = openTileConnection(requestURL);
            // The method and timeouts are set before any call that connects, so they take effect.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            if (requestURL.getHost().equals(connection.getURL().getHost()) &&
                    isZipContentType(connection.getContentType())) {
                long contentLength = connection.getContentLength();
                long resultCode = connection.getResponseCode();
                // The content type and length are read before the response code; both calls
                // connect the request.
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    if (contentLength > 0)
                        fileSize = contentLength;
                    else
                        fileSize = 0;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return fileSize;
    }

    /**
     * For HTTPS hosts containing "amazonaws.com", the shared SSL context from the bundled
     * certificate is used. If that context cannot be built, the default socket factory applies and
     * building is attempted again on the next connection.
     */
    private static HttpURLConnection openTileConnection(final URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        //AWS hosts use the bundled certificate
        if (connection instanceof HttpsURLConnection) {
            String strHost = url.getHost();
            if (strHost != null && strHost.contains("amazonaws.com")) {
                if (sslContext==null) {
                    synchronized (HgtRepo.class) {
                        if (sslContext ==null)
                            sslContext = NetworkUtils.createSslContext("aws_cert.crt");
                    }
                }
                // A null context leaves the connection as opened, so the download still goes
                // ahead.
                if (sslContext !=null)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
        }

        return connection;
    }

    /**
     * Accepts only "application/octet-stream" and "application/zip". A missing content type counts
     * as not zip.
     */
    private static boolean isZipContentType(final String strContentType) {
        return strContentType != null && (strContentType.equals("application/octet-stream") || strContentType.equals("application/zip"));
    }

    /**
     * Reads exactly nBytesExpected bytes and views them as big-endian 16-bit samples; for example,
     * 10 bytes give 5 shorts. A size of 0 or less, or fewer bytes than expected, throws.
     */
    private static ShortBuffer readShortBuffer(final InputStream is, int nBytesExpected) throws Exception{
        if (nBytesExpected <= 0)
            throw new Exception(String.format("Hgt file size not valid (%d)", nBytesExpected));

        // The whole entry is held in one heap buffer, so memory use equals the entry size.
        ByteBuffer buffer = ByteBuffer.allocate(nBytesExpected);
        final ReadableByteChannel ch = Channels.newChannel(is);

        long prevStamp = 0;

        while (buffer.hasRemaining()) {
            int count = ch.read(buffer);
            if ( count == -1 )
                break;

            // The first empty read records a time, and any read with data clears it. Only empty
            // reads continuing for more than 500 ms end the loop early, which then leads to the
            // incomplete-file exception.
            if (count == 0) {
                long timeStamp = SystemClock.elapsedRealtime();

                //Give up when no data arrives for more than 500 ms
                if (prevStamp != 0 && (timeStamp - prevStamp) > 500) {
                    Log.d(TAG, "Unzipping timed out");
                    FirebaseCrashlytics.getInstance().log("Unzipping timed out");
                    break;
                }else
                    prevStamp = timeStamp;
            } else
                prevStamp = 0;
        }
        if (buffer.hasRemaining())
            throw new Exception(String.format("Hgt file incomplete (expected sixe: %d)", nBytesExpected));

        // flip sets the limit to the bytes read, so the short view covers exactly the data.
        buffer.flip();
        ShortBuffer shortBuffer = buffer.order(ByteOrder.BIG_ENDIAN).asShortBuffer();
        return shortBuffer;
    }

    /**
     * isSuccess and isFailure do not cover all values. Download_Interrupted and LocalDisk_Fail are
     * neither, and both stop the worker's source loop without success.
     */
    private enum HgtResult {
        AlreadyPresent,
        Downloaded,
        Redirected,
        Download_Interrupted,
        Download_Fail,
        LocalDisk_Fail;

        public boolean isSuccess() {
            return this == AlreadyPresent || this == Downloaded;
        }
        /**
         * Only these two outcomes let the worker try the next source.
         */
        public boolean isFailure() {
            return this == Redirected || this == Download_Fail;
        }
    }

    /**
     * Creates a uniquely named file in the app's temp directory. downloadFile moves it into place
     * or deletes it in its finally block.
     */
    private static File createTempDownloadFile() throws IOException {
        File dir = ARLabsApp.getInstance().getTempDir();
        File cacheFile = File.createTempFile("DownloadingTile", ".hgt.zip", dir);
        // Requests deletion when the JVM exits, as a second cleanup besides the delete in
        // downloadFile.
        cacheFile.deleteOnExit();
        return cacheFile;
    }
}
