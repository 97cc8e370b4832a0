/*
 * Lazy singleton that loads the api_keys string array once, from the application context's
 * resources, and hands entries out by position.
 */
package com.selrovio.barometer;

import android.content.res.Resources;

import com.selrovio.utils.ARLabsApp;

/**
 * Keys of the web services and ad units, by index: 0 Google elevation, 2 Geonames user, 3 own
 * server, 4 S3 path, 5 MapQuest, 6 banner unit, 7 interstitial unit. They are read from the string
 * array resource api_keys; a key that is missing there is empty, never null.
 */
public class ApiKeys {
    private static ApiKeys instance;

    private final String[] keys;

    private ApiKeys(String[] keys) {
        this.keys = keys;
    }

    /**
     * synchronized makes concurrent first calls read the resource only once. Later calls return
     * the cached array.
     */
    public static synchronized ApiKeys getInstance() {
        if (instance == null) {
            Resources resources = ARLabsApp.getAppContext().getResources();
            instance = new ApiKeys(resources.getStringArray(R.array.api_keys));
        }
        return instance;
    }

    public String getKey(int index) {
        // An index outside the array, such as -1 or one past the end, gives an empty string
        // instead of throwing.
        return index >= 0 && index < keys.length && keys[index] != null ? keys[index] : "";
    }
}
