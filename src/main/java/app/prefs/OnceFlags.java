/*
 * Keeps run-once and run-every-N-days flags in the app's private preference file. markOnce,
 * tryOnce and hasNotRun share boolean keys prefixed "Once_", so a name marked by one method is
 * seen by the others. allowOncePerDay stores the last allowed day's time under keys prefixed
 * "OncePerDay_". Every write uses commit, so it is stored before the method returns.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrovio.utils.ARLabsApp;

public class OnceFlags {
    /**
     * Marks the name the same way tryOnce does, but does not report whether it had already run.
     */
    public static void markOnce(String name) {
        String key = "Once_" + name;
        Context appContext = ARLabsApp.getAppContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                "ARLabsApp", Context.MODE_PRIVATE);

        boolean hasAlreadyExecuted = sharedPref.getBoolean(key, false);
        if(!hasAlreadyExecuted) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putBoolean(key, true);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Allows the named action at most once per calendar day.
     */
    public static boolean shouldRunOncePerDay(String name) {
        return allowOncePerDay(name, 1);
    }

    /**
     * On the first call no time is stored, so 0 is read as the epoch day; the gap is then huge,
     * and the method returns true and stores today. Later example with interval 2 and Monday
     * stored: Tuesday gives 1 and returns false, while Wednesday gives 2, returns true and stores
     * Wednesday. A false result writes nothing.
     */
    public static boolean allowOncePerDay(String name, int daysInterval) {
        String key = "OncePerDay_" + name;
        Context appContext = ARLabsApp.getAppContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                "ARLabsApp", Context.MODE_PRIVATE);

        long lastDateMillis = sharedPref.getLong(key, 0);

        DayCounter lastDate = new DayCounter(lastDateMillis);
        DayCounter today = new DayCounter();

        int days = today.daysUntilCounter(lastDate);
        if(days >= daysInterval) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putLong(key, today.getMillis());
            sharedPreferencesEditor.commit();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only on the first call for a name, marking it in the same step; hasNotRun
     * answers the same question without marking.
     */
    public static boolean tryOnce(String name) {
        String key = "Once_" + name;
        Context appContext = ARLabsApp.getAppContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                "ARLabsApp", Context.MODE_PRIVATE);

        boolean hasAlreadyExecuted = sharedPref.getBoolean(key, false);
        if(!hasAlreadyExecuted) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putBoolean(key, true);
            sharedPreferencesEditor.commit();
        }
        return !hasAlreadyExecuted;
    }

    public static boolean hasNotRun(String name) {
        String key = "Once_" + name;
        Context appContext = ARLabsApp.getAppContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                "ARLabsApp", Context.MODE_PRIVATE);

        boolean hasAlreadyExecuted = sharedPref.getBoolean(key, false);
        return !hasAlreadyExecuted;
    }
}
