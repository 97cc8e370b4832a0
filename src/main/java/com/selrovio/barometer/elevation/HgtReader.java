package com.selrovio.barometer.elevation;

import android.location.Location;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Provides elevation data by communicating with HgtRepo
 */
public class HgtReader implements HgtRepo.TileListener {

    /**
     * Every access synchronizes on this list.
     */
    private LinkedList<PendingRequest> pendingRequests;
    private WeakReference<ElevationListener> resultListener;

    public HgtReader() {
        pendingRequests = new LinkedList<>();
        resultListener = new WeakReference<>(null);
        HgtRepo.getInstance().addListener(this);
    }

    public enum ResultStatus {
        OK, NoValue, Downloading, Fail, FailRetry
    }

    /**
     * A message containing elevation and status
     */
    public static class ElevationResult {
        public double elevation;
        public double accuracy;
        public double relief;       //last computed relief
        public LatLng location;
        public ResultStatus status;

        ElevationResult(LatLng coordinates, double accuracy, ResultStatus status, double elevation) {
            this.relief = Double.NaN;
            this.location = coordinates;
            this.status = status;
            this.elevation = elevation;
            this.accuracy = accuracy;
        }

        ElevationResult(LatLng coordinates, ResultStatus status) {
            this.accuracy = Double.NaN;
            this.relief = Double.NaN;
            this.location = coordinates;
            this.status = status;
            this.elevation = Double.NaN;
        }
    }

    /**
     * A struct used internally in HgtReader to hold information about download requests
     */
    static public class PendingRequest {
        LatLng location;
        double accuracy;
        FetchOptions options;

        PendingRequest(LatLng location, double accuracy, FetchOptions fetchOptions) {
            this.location = location;
            this.accuracy = accuracy;
            this.options = fetchOptions;
        }
    }

    public interface ElevationListener {
        void onElevationResult(ElevationResult e);
    }

    @Override
    public void onTileLoaded(DemTile tile) {
        ArrayList<ElevationResult> pendingResult = new ArrayList<>();

        // Results are collected under the lock and delivered after it is released, so listener
        // code never runs while the lock is held.
        synchronized (pendingRequests) {
            Iterator<PendingRequest> it = pendingRequests.iterator();
            while (it.hasNext()) {
                PendingRequest request = it.next();
                // One tile load answers every pending request that falls inside it.
                if (tile.bounds.contains(request.location)) {
                    it.remove();

                    // A placeholder means the tile could not be provided. A cancelled placeholder
                    // is reported as FailRetry.
                    if (tile instanceof HgtRepo.PlaceholderTile) {
                        boolean checkRetry = ((HgtRepo.PlaceholderTile) tile).isCancelled();
                        pendingResult.add(new ElevationResult(request.location, checkRetry ? ResultStatus.FailRetry : ResultStatus.Fail));
                    } else {
                        double value = tile.getElevation(request.location);
                        // Double.compare treats NaN as equal to NaN, unlike ==, so no-data points
                        // become NoValue.
                        ElevationResult result = new ElevationResult(request.location, request.accuracy, Double.compare(value, DemTile.NO_VALUE) != 0 ? ResultStatus.OK : ResultStatus.NoValue, value);
                        // Relief is computed only for options that use the cache.
                        if (request.options.usesCache()) {
                            computeRelief(result);
                        }
                        pendingResult.add(result);
                    }
                }
            }
        }
        for (ElevationResult result : pendingResult) {
            notifyResult(result);
        }
    }

    public ElevationResult requestElevation(Location location, FetchOptions fetchOptions) {
        return requestElevationAt(new LatLng(location), location.getAccuracy(), fetchOptions);
    }

    /**
     * Requests an immediate elevation result at the given coordinates.
     * <p>
     * Depending on the FetchOptions, the elevation will be loaded from cache, or an asynchronous download will
     * be performed. If new cache data is added, the results will be reported through ElevationListener.
     *
     * @param coordinates  The requested location
     * @param accuracy     The location accuracy
     * @param fetchOptions The options
     * @return Elevation data if it is already available in local cache. If OK is not returned, check the reports by ElevationListener.
     */
    public ElevationResult requestElevationAt(LatLng coordinates, double accuracy, final FetchOptions fetchOptions) {
        HgtRepo repo = HgtRepo.getInstance();

        ElevationResult result = null;
        DemTile.TileLatLng requestedTile = new DemTile.TileLatLng(coordinates);

        synchronized (pendingRequests) {

            //Cancels all pending download requests unless this is a foreground request
            if (!fetchOptions.isForeground()) {
                Iterator<PendingRequest> it = pendingRequests.iterator();
                while (it.hasNext()) {
                    PendingRequest pendingRequest = it.next();
                    DemTile.TileLatLng t = new DemTile.TileLatLng(pendingRequest.location);
                    if (!t.equals(requestedTile)) {
                        repo.onTileReleased(t);
                    }
                }
                pendingRequests.clear();
            }
        }

        // When the tile is already in the repo, the answer is synchronous.
        DemTile tile = repo.getTile(requestedTile);      //Check if the tile is available in the repo
        if (tile != null) {
            double elevation = tile.getElevation(coordinates);
            result = new ElevationResult(
                    coordinates, accuracy,
                    Double.compare(elevation, DemTile.NO_VALUE) != 0 ? ResultStatus.OK : ResultStatus.NoValue,
                    elevation);
        } else if (fetchOptions.allowsDownload()) {
            //Tile not present, schedule a download
            boolean priority = fetchOptions.isPriority();

            synchronized (pendingRequests) {
                // Queued only if the repo accepts the tile request. Otherwise the result falls
                // through to Fail.
                if (repo.requestTile(requestedTile, priority ? HgtRepo.Mode.CACHE_PRIORITY : HgtRepo.Mode.CACHE)) {
                    if (priority) {
                        // Priority requests go to the head, so their results are delivered first
                        // when their tile loads.
                        pendingRequests.addFirst(new PendingRequest(coordinates, accuracy, fetchOptions));
                    } else {
                        pendingRequests.addLast(new PendingRequest(coordinates, accuracy, fetchOptions));
                    }
                    result = new ElevationResult(coordinates, ResultStatus.Downloading);
                }
            }
        }
        // Reached when there is no tile and download is either not allowed or refused.
        if (result == null) {
            result = new ElevationResult(coordinates, ResultStatus.Fail);
        }

        //Compute relief if elevation is available and a cache is associated to this call type
        if (result.status == ResultStatus.OK && fetchOptions.usesCache()) {
            computeRelief(result);
        }
        return result;
    }

    /**
     * Computes the relief (maximum variation) from the grid points nearest to request coordinates of an ElevationResult object
     *
     * @param result The elevation result, with valid coordinates and elevation
     */
    private void computeRelief(ElevationResult result) {
        // Relief stays NaN unless the accuracy is a positive number of at most 500 m.
        if (!Double.isNaN(result.accuracy) && result.accuracy > 0 && result.accuracy <= 500) {

            HgtRepo repo = HgtRepo.getInstance();
            DemTile tile = repo.getTile(new DemTile.TileLatLng(result.location));
            if (tile != null) {
                DemTile secondaryTile = null;

                // Example: accuracy 100 m gives areaSteps = ceil(200/60) = 4. The sampling step is
                // then 2*100/4 = 50 m in each direction.
                double areaRadius = Math.max(result.accuracy, 30d);     //The radius around the requested point where relief is computed, at least 30 meters
                long areaSteps = (long) Math.ceil(2d * areaRadius / 60);    //One sample every 60 meters, rounded up to the next integer
                double deltaLon = areaRadius / tile.metersPerLonDegree();                       //Convert meters into degrees
                double deltaLat = areaRadius / tile.metersPerLatDegree();
                double stepLon = 2d * deltaLon / areaSteps;
                double stepLat = 2d * deltaLat / areaSteps;
                double minElev = result.elevation, maxElev = result.elevation;
                double lat = result.location.mLat - deltaLat;
                for (long i = 0; i <= areaSteps; i++) {
                    double lon = result.location.mLon - deltaLon;
                    for (long j = 0; j <= areaSteps; j++) {
                        DemTile lookupTile;
                        if (tile.bounds.containsCoordinates(lat, lon)) {
                            lookupTile = tile;
                        } else {
                            // A neighbouring tile is kept and looked up again only when the sample
                            // point leaves it.
                            if (secondaryTile == null || !secondaryTile.bounds.containsCoordinates(lat, lon)) {
                                secondaryTile = repo.getTile(new DemTile.TileLatLng(lat, lon));
                            }
                            lookupTile = secondaryTile;
                        }

                        if (lookupTile != null) {
                            double v = lookupTile.elevationAt(lat, lon);
                            // No-data points (NaN) do not affect the min and max.
                            if (!Double.isNaN(v)) {
                                minElev = Math.min(minElev, v);
                                maxElev = Math.max(maxElev, v);
                            }
                        }
                        lon += stepLon;
                    }
                    lat += stepLat;
                }
                // Relief is the largest deviation from the centre elevation. Centre 200, min 180,
                // max 250 gives 50.
                result.relief = Math.max(maxElev - result.elevation, result.elevation - minElev);
            }
        }
    }

    private void notifyResult(ElevationResult result) {
        ElevationListener listener = resultListener.get();
        if (listener != null) {
            listener.onElevationResult(result);
        }
    }

    public void setResultListener(ElevationListener resultListener) {
        this.resultListener = new WeakReference<>(resultListener);
    }
}
