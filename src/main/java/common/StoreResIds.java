/*
 * Holds constants that are ids of string resources in the app's R class; code passes them to
 * resource lookups to get the text. Each store has a package id and an app-page URL. Only the
 * first store also has a review URL, and the last has no web URL, so callers can't expect all
 * three for every store.
 */
package common;

import com.selrovio.barometer.R;

/**
 * String resources of the app stores: the store app's package, the app page URL and the web page URL.
 * URLs take the app's package as their one %s.
 */
public final class StoreResIds {
    public static final int googlePlayReviewUrl = R.string.googlePlayReviewUrl;
    public static final int googlePlayUrl = R.string.googlePlayUrl;
    public static final int googlePlayPackage = R.string.googlePlayPackage;
    public static final int googlePlayWebUrl = R.string.googlePlayWebUrl;
    public static final int amazonStorePackage = R.string.amazonStorePackage;
    public static final int amazonStoreUrl = R.string.amazonStoreUrl;
    public static final int amazonStoreWebUrl = R.string.amazonStoreWebUrl;
    public static final int samsungStorePackage = R.string.samsungStorePackage;
    public static final int samsungStoreUrl = R.string.samsungStoreUrl;
    public static final int samsungStoreWebUrl = R.string.samsungStoreWebUrl;
    public static final int huaweiAppGalleryPackage = R.string.huaweiAppGalleryPackage;
    public static final int huaweiAppGalleryUrl = R.string.huaweiAppGalleryUrl;
}
