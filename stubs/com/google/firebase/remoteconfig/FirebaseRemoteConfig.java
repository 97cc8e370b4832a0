// Stand-in for Firebase Remote Config (not served by the registries). The in-app defaults are read
// for real from the XML resource given to setDefaultsAsync (<defaultsMap><entry><key/><value/>);
// there is no backend, so fetchAndActivate fails and the defaults stay in effect.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Here the defaults are parsed on the calling thread and the task is already finished, while
     * Firebase applies them in the background.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Map<String, String> parsed = new HashMap<>();
            XmlResourceParser parser = currentApplication().getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) { key = null; value = ""; }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) parsed.put(key, value);
                    tag = null;
                }
            }
            parser.close();
            synchronized (this) {
                defaults.putAll(parsed);
            }
            return Tasks.forResult(null);
        } catch (Exception ex) {
            return Tasks.forException(ex);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("no Remote Config backend"));
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        String value = defaults.get(key);
        return value != null ? new FirebaseRemoteConfigValue(value, VALUE_SOURCE_DEFAULT)
                : new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public long getLong(String key) {
        return getValue(key).asLong();
    }

    public double getDouble(String key) {
        return getValue(key).asDouble();
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    private static Application currentApplication() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
