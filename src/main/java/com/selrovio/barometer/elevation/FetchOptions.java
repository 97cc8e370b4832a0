/*
 * Immutable set of flags telling HgtReader how an elevation request may be served; the public
 * constants name the common combinations by the flags they set.
 */
package com.selrovio.barometer.elevation;

public class FetchOptions {
    final boolean foreground;
    final boolean priority;
    final boolean retry;
    final boolean cache;
    final boolean download;

    /**
     * Columns follow the constructor's parameter order (cache, download, foreground, priority,
     * retry), not the field order, so CACHE_DOWNLOAD_RETRY sets cache, download and retry.
     */
    public static FetchOptions NONE                             = new FetchOptions(false,   false,  false,  false,  false);
    public static FetchOptions CACHE                            = new FetchOptions(true,    false,  false,  false,  false);
    public static FetchOptions DOWNLOAD                         = new FetchOptions(false,   true,   false,  false,  false);
    public static FetchOptions DOWNLOAD_FOREGROUND              = new FetchOptions(false,   true,   true,   false,  false);
    public static FetchOptions DOWNLOAD_PRIORITY                = new FetchOptions(false,   true,   false,  true,   false);
    public static FetchOptions DOWNLOAD_FOREGROUND_PRIORITY     = new FetchOptions(false,   true,   true,   true,   false);
    public static FetchOptions CACHE_DOWNLOAD_RETRY             = new FetchOptions(true,    true,   false,  false,  true);
    public static FetchOptions CACHE_DOWNLOAD_FOREGROUND        = new FetchOptions(true,    true,   true,   false,  false);
    public static FetchOptions CACHE_DOWNLOAD_PRIORITY_RETRY    = new FetchOptions(true,    true,   false,  true,   true);
    public static FetchOptions CACHE_DOWNLOAD_FOREGROUND_PRIORITY
            =                                                    new FetchOptions(true,    true,   true,   true,   false);



    /**
     * In HgtReader, cache enables relief computation, download allows queuing a missing tile,
     * foreground keeps other pending requests from being cancelled, and priority puts the request
     * at the queue front and asks the repository for CACHE_PRIORITY mode.
     */
    FetchOptions(boolean cache, boolean download, boolean foreground, boolean priority, boolean retry) {
        this.cache = cache;
        this.download = download;
        this.foreground = foreground;
        this.priority = priority;
        this.retry = retry;
    }


    boolean allowsDownload() {
        return download;
    }
    boolean allowsRetry() {
        return retry;
    }
    boolean usesCache() {
        return cache;
    }
    boolean isForeground() {
        return foreground;
    }
    boolean isPriority() {
        return priority;
    }
}
