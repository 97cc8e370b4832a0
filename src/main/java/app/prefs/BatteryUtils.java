/*
 * Static helpers with no shared state apart from the fixed table of manufacturer screens. The
 * settings helpers start an activity and report success as a boolean, so a caller can fall back to
 * another screen. getOemBatteryIntent and openOemBatterySettings are meant to be used together:
 * find the screen first, then open it. The bundle helpers convert in both directions and call each
 * other for nested bundles.
 */
package app.prefs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.LogPrinter;
import android.view.View;

import com.selrovio.utils.ARLabsApp;

import java.util.Locale;

/**
 * Device helpers: battery-optimisation and settings screens, locale checks, logging and bundle
 * conversion.
 */
public final class BatteryUtils {
    /**
     * Battery or auto-start screens of some manufacturers, tried in order.
     */
    private static final String[][] oemBatteryComponents = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"},
    };

    /**
     * True when the country of the default locale is in the list.
     */
    public static boolean isInCountries(String[] countries) {
        // getCountry gives the region code of the default locale, such as US. It may be empty when
        // the locale has no region, and then no listed code matches. An empty list always gives
        // false.
        String country = Locale.getDefault().getCountry();
        for (String c : countries) {
            if (c.equalsIgnoreCase(country))
                return true;
        }
        return false;
    }

    public static boolean isRtlLanguage() {
        // Only the default locale is checked, not the layout direction of any particular view.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Starts the activity; false when no activity takes the intent or starting it is refused.
     */
    public static boolean startActivityIntent(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w("BatteryUtils", "Cannot start " + intent + ": " + e);
            return false;
        }
    }

    public static boolean startActivityAction(Activity activity, String action) {
        return startActivityIntent(activity, new Intent(action));
    }

    /**
     * The first manufacturer battery screen that this device has, or null.
     */
    public static Intent getOemBatteryIntent() {
        // The application context is used here, so the lookup needs no activity. A non-null
        // resolveActivity means this exact component exists on the device. The first match in
        // table order wins.
        PackageManager packageManager = ARLabsApp.getAppContext().getPackageManager();
        for (String[] component : oemBatteryComponents) {
            Intent intent = new Intent().setComponent(new ComponentName(component[0], component[1]));
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                return intent;
        }
        return null;
    }

    public static boolean openOemBatterySettings(Activity activity, Intent oemIntent) {
        // A null intent gives false without trying anything, so the result of getOemBatteryIntent
        // can be passed straight in.
        return oemIntent != null && startActivityIntent(activity, oemIntent);
    }

    /**
     * Asks the user to exempt this app from battery optimisation (API 23 and later).
     */
    public static boolean requestIgnoreBatteryOptimizations(Activity activity) {
        // Below API 23 these settings actions do not exist, so this returns false without starting
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        return startActivityIntent(activity, intent);
    }

    public static boolean openBatterySettings(Activity activity) {
        // The same API 23 guard applies here, because the general optimisation list appeared at
        // that level too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        return startActivityAction(activity, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    public static String getPackageVersionName(Context context, String packageName) {
        try {
            // Returns null when the package is not installed. The versionName field itself may
            // also be null.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Clears the log buffer before a new logcat file starts.
     */
    public static void prepareLogcat() {
        try {
            // exec starts logcat -c and does not wait for it, so the clearing may finish after
            // this method returns. Failures are only printed.
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(int priority, String tag, String message) {
        // The priority is passed through unchanged, for example Log.DEBUG.
        Log.println(priority, tag, message);
    }

    /**
     * Logs the messages pending in the handler's queue, each line starting with the prefix.
     */
    public static void logHandlerMessage(Handler handler, int priority, String tag, String prefix) {
        // Handler.dump writes the looper and queue state line by line through a LogPrinter, at the
        // given priority and tag.
        handler.dump(new LogPrinter(priority, tag), prefix);
    }

    /**
     * Copies the values that a PersistableBundle can hold (strings, numbers, booleans, their arrays
     * and nested bundles); other values are left out.
     */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        PersistableBundle result = new PersistableBundle();
        // The empty new bundle is filled key by key. Nested bundles are converted recursively
        // through copyValue.
        copyValues(bundle, result);
        return result;
    }

    public static Bundle toBundle(PersistableBundle persistable) {
        Bundle result = new Bundle();
        copyValues(persistable, result);
        return result;
    }

    private static void copyValues(BaseBundle source, BaseBundle target) {
        // Each value is read through the untyped get(key), and its runtime type then selects the
        // matching put.
        for (String key : source.keySet())
            copyValue(target, key, source.get(key));
    }

    private static void copyValue(BaseBundle target, String key, Object value) {
        // Nested bundles are checked first, because each bundle kind can only hold its own kind. A
        // value matching no branch is silently skipped. Examples are a Float, a char or a
        // Parcelable.
        if (value instanceof Bundle && target instanceof PersistableBundle)
            ((PersistableBundle) target).putPersistableBundle(key, toPersistableBundle((Bundle) value));
        else if (value instanceof PersistableBundle && target instanceof Bundle)
            ((Bundle) target).putBundle(key, toBundle((PersistableBundle) value));
        else if (value instanceof String) target.putString(key, (String) value);
        else if (value instanceof Integer) target.putInt(key, (Integer) value);
        else if (value instanceof Long) target.putLong(key, (Long) value);
        else if (value instanceof Double) target.putDouble(key, (Double) value);
        else if (value instanceof Boolean) target.putBoolean(key, (Boolean) value);
        else if (value instanceof String[]) target.putStringArray(key, (String[]) value);
        else if (value instanceof int[]) target.putIntArray(key, (int[]) value);
        else if (value instanceof long[]) target.putLongArray(key, (long[]) value);
        else if (value instanceof double[]) target.putDoubleArray(key, (double[]) value);
        else if (value instanceof boolean[]) target.putBooleanArray(key, (boolean[]) value);
    }
}
