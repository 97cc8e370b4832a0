/*
 * An Application subclass that keeps process-wide state in statics and sets it up in initialize,
 * which onCreate calls: the instance, the application context, version info and the detected
 * install store. It opens store and review pages through view intents built from store-specific
 * string resources, and falls back to web URLs when no app can handle the intent. Toasts can be
 * requested from any thread and are shown on the main thread. Analytics events go through an
 * EventBuilder that folds short indexed values into the event name before Firebase Analytics
 * receives it. A chained uncaught-exception handler records device state in Crashlytics, and
 * logcat output can be written to a file per day.
 */
package com.selrovio.utils;

import app.prefs.BatteryUtils;
import app.prefs.FileUtils;
import common.StoreResIds;

import androidx.core.os.ConfigurationCompat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ARLabsApp extends Application {
    /**
     * Both the constructor and initialize set this, so getInstance works even before onCreate
     * runs.
     */
    private static ARLabsApp instance;
    private File logFile = null;
    /**
     * Set in initialize. openReviewPage, runOnMainThread and getAppPackageName dereference it, so
     * they need initialize to have run first.
     */
    private static Context appContext = null;
    private static long versionCode;
    private static String versionName = null;
    private FirebaseAnalytics analytics;

    /**
     * The default handler that was in place before initialize replaced it. crashHandler passes
     * exceptions on to it.
     */
    private static Thread.UncaughtExceptionHandler previousHandler = null;

    public WeakHandler handler;
    /**
     * Set only by detectInstallerStore. The store methods switch on it, and switching on a null
     * enum throws NullPointerException, so detection must run before they are called.
     */
    public static Store store;

    /**
     * Device state is recorded first and any failure there is swallowed, so the exception still
     * reaches the previous handler whenever one was saved.
     */
    private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                getInstance().reportDeviceState();
            } catch (Exception ignored){

            };

            if(getCrashHandler() != null)
                getCrashHandler().uncaughtException(thread, ex);
        }
    };

    public ARLabsApp() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initialize();
    }

    public enum Store{
        Unknown,
        GooglePlay,
        AmazonStore,
        SamsungStore,
        HuaweiAppGallery
    }

    public static void rateApp(Activity activity){
        openReviewPage(activity, getInstance().getPackageName());
    }

    public static void openStorePage(Activity activity){
        openStoreUrl(activity, getInstance().getPackageName(), store);
    }

    /**
     * Only Unknown and GooglePlay have a review URL. Every other store returns before any intent
     * is built. The URL resource is passed through String.format with packageId as its argument.
     */
    public static void openReviewPage(Activity activity, String packageId){
        Context context = activity;

        int urlRes = StoreResIds.googlePlayReviewUrl;

        switch (store){
            case Unknown:
            case GooglePlay:
                break;
            case AmazonStore:
                return;
            case SamsungStore:
                return;
            case HuaweiAppGallery:
                return;
        }

        String url = String.format(appContext.getResources().getString(urlRes), packageId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // A null activity falls back to the application context. Starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if(context == null) context = appContext;
        if(!(context instanceof Activity))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openStore(Activity activity, String packageId){
        openStoreUrl(activity, packageId, store);
    }

    /**
     * Picks the store's URL resource and, for every store except Unknown, a package that restricts
     * the intent to that store's app. The value -1 means no package was chosen. Example:
     * AmazonStore formats amazonStoreUrl with packageId and calls setPackage with the string from
     * amazonStorePackage.
     */
    public static void openStoreUrl(Activity activity, String packageId, Store store){
        Context context = activity;

        int defaultPackage = -1;
        int urlRes = -1;

        switch (store){
            case Unknown:
                urlRes = StoreResIds.googlePlayUrl;
                break;
            case GooglePlay:
                defaultPackage = StoreResIds.googlePlayPackage;
                urlRes = StoreResIds.googlePlayUrl;
                break;
            case AmazonStore:
                defaultPackage = StoreResIds.amazonStorePackage;
                urlRes = StoreResIds.amazonStoreUrl;
                break;
            case SamsungStore:
                defaultPackage = StoreResIds.samsungStorePackage;
                urlRes = StoreResIds.samsungStoreUrl;
                break;
            case HuaweiAppGallery:
                defaultPackage = StoreResIds.huaweiAppGalleryPackage;
                urlRes = StoreResIds.huaweiAppGalleryUrl;
                break;
        }

        String url = String.format(appContext.getResources().getString(urlRes), packageId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if(defaultPackage != -1)
            intent.setPackage(appContext.getResources().getString(defaultPackage));
        if(context == null) context = appContext;
        if(!(context instanceof Activity))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If no installed app resolves the intent, for instance when the chosen store app is
        // absent, the web URL from openStoreFallback is used instead.
        if(intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }
        else {
            openStoreFallback(context, packageId, store);
        }
    }

    /**
     * Web-URL fallback. HuaweiAppGallery has no web URL and returns here, and when nothing can
     * handle the web intent the call ends without starting anything.
     */
    public static void openStoreFallback(Context context, String packageId, Store store){
        int urlRes = -1;

        switch (store){
            case Unknown:
            case GooglePlay:
                urlRes = StoreResIds.googlePlayWebUrl;
                break;
            case AmazonStore:
                urlRes = StoreResIds.amazonStoreWebUrl;
                break;
            case SamsungStore:
                urlRes = StoreResIds.samsungStoreWebUrl;
                break;
            case HuaweiAppGallery:
                return;
        }

        String url = String.format(appContext.getResources().getString(urlRes), packageId);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if(intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }


    public static boolean isAmazonStore(){
        return store == Store.AmazonStore;
    }

    /**
     * Unknown counts as GooglePlay, matching how the URL methods treat it.
     */
    public static boolean isGooglePlay(){
        return store == Store.GooglePlay ||
                store == Store.Unknown;
    }

    /**
     * Runs the toast right away when already on the main looper. Otherwise it is posted through
     * handler, whose constructor binds it to the main looper.
     */
    private static void runOnMainThread(ToastRunnable runnable){
        Looper mainLooper = appContext.getMainLooper();
        if(Looper.myLooper() == mainLooper)
            runnable.run();
        else
            getInstance().handler.post(runnable);
    }

    static class ToastRunnable implements Runnable{
        int resId = 0;
        String message = null;
        int duration = Toast.LENGTH_SHORT;

        ToastRunnable(int resId, int duration){
            this.resId = resId;
            this.duration = duration;
        }

        ToastRunnable(String message, int duration){
            this.message = new String(message);
            this.duration = duration;
        }

        @Override
        public void run() {
            // A resource id is turned into text only when the runnable runs on the main thread.
            // The text is then stored in message, so later runs reuse it.
            if(message == null) {
                message = getAppContextOrNull().getResources().getString(resId);
            }

            Toast.makeText(ARLabsApp.getAppContextOrNull(), message, duration).show();
        }
    }

    public static void showToastRes(int resId, int duration){
        runOnMainThread(new ToastRunnable(resId, duration));
    }

    public static void showToastText(String message, int duration){ //NONNLS
        runOnMainThread(new ToastRunnable(message, duration));
    }

    /**
     * Returns null until initAnalytics has succeeded.
     */
    static FirebaseAnalytics getAnalytics(ARLabsApp app){
        return app.analytics;
    }

    static Thread.UncaughtExceptionHandler getCrashHandler(){
        return previousHandler;
    }

    static Context getAppContextOrNull(){
        return appContext;
    }

    public static ARLabsApp getInstance() {
        return instance;
    }

    public static String getAppPackageName() {
        return appContext.getPackageName();
    }

    /**
     * Fills appContext from the instance when initialize has not set it yet.
     */
    public static Context getAppContext() {
        if(appContext == null)
            appContext = instance.getApplicationContext();

        return appContext;
    }

    public static long getVersionCode() {
        return versionCode;
    }
    public static String getVersionName() {
        return versionName;
    }

    /**
     * API 28 and later read the long version code, and older releases read the int field. If the
     * lookup fails, versionCode stays 0 and versionName stays null.
     */
    private void loadVersionInfo(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                versionCode = info.getLongVersionCode();
            } else{
                versionCode = info.versionCode;
            }
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes the time, device model and API level, package, system and default locales, the
     * battery-optimization exemption on API 23 and later, and the named package's version to
     * logcat. NONE is logged when the version is null.
     */
    public void logDeviceInfo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm:ss z Z", Locale.US);
        Log.d("TIME", sdf.format(new Date()));
        Log.d("DEVICE", String.format("%s %s (API %d)", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));
        Log.d("PRODUCT", getPackageName());
        Log.d("SystemLocale", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString());
        Log.d("Locale", Locale.getDefault().toString());
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            PowerManager powerManager = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
            Log.d("BatteryWhitelist", powerManager.isIgnoringBatteryOptimizations(getAppPackageName()) ? "YES"  //NON-NLS
                    : "NO"); //NON-NLS
        }
        String version = BatteryUtils.getPackageVersionName(this, "com.google.android.gms");
        Log.d("PlayServicesVersion", version == null ? "NONE" : version); //NON-NLS
    }

    /**
     * Called from crashHandler. It sets Crashlytics custom keys for crash time and locale, and on
     * API 23 and later for the battery-optimization exemption, so these appear with the crash
     * report.
     */
    public void reportDeviceState(){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        crashlytics.setCustomKey("CrashTime", sdf.format(System.currentTimeMillis()));
        crashlytics.setCustomKey("Locale", Locale.getDefault().toString());
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            PowerManager powerManager = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
            crashlytics.setCustomKey("BatteryWhitelist", powerManager.isIgnoringBatteryOptimizations(getAppPackageName()));
        }
    }

    //Analytics

    public void setAnalyticsProperty(String name, String value){
        // The property is dropped when analytics could not be initialized.
        FirebaseAnalytics analytics = getAnalytics(this);
        if(analytics != null)
            analytics.setUserProperty(name, value);
    }

    /**
     * error is the indexed event_type, so a value of 25 characters or fewer also becomes a suffix
     * of the event name. Example: logEvent("Sync", "timeout") sends an event named Sync_timeout.
     */
    public void logEvent(String type, String error){//NONNLS
        createEvent(type).addIndexedParam("event_type", error).send(); //NONNLS
    }

    public void logEventWithValue(String type, String error, long value){//NONNLS
        createEvent(type).addIndexedParam("event_type", error).setValue(value).send(); //NONNLS
    }

    public void logEventWithParam(String type, String error, String paramName, long value){//NONNLS
        createEvent(type).addIndexedParam("event_type", error).addLongParam(paramName, value).send(); //NONNLS
    }

    public void logEventWithParams(String type, String error, String paramName, String value){//NONNLS
        createEvent(type).addIndexedParam("event_type", error).addParam(paramName, value).send(); //NONNLS
    }

    /**
     * setFailType adds event_type=fail and the fail_type to the name. Example: logFailure("Log",
     * "APPLICATION_CONTEXT_NULL") gives Log_fail_APPLICATION_CONTEXT_NULL, which is 33 characters
     * and so under the 40-character cut.
     */
    public void logFailure(String type, String error){//NONNLS
        createEvent(type).setFailType(error).send();
    }

    public void logFailureWithValue(String type, String error, long value){//NONNLS
        createEvent(type).setFailType(error).setValue(value).send();
    }

    public void logFailureWithParam(String type, String error, String paramName, long value){//NONNLS
        createEvent(type).setFailType(error).addLongParam(paramName, value).send();
    }

    /**
     * Deletes the same cache subfolder that getTempDir creates.
     */
    public void clearTempCache() {
        File tempDir = new File(getCacheDir(), "Temp"); //NONNLS
        FileUtils.deleteRecursive(tempDir);
    }

    public EventBuilder createEventWithParam(String type, String error){//NONNLS
        return createEvent(type).addIndexedParam("event_type", error); //NONNLS
    }

    public EventBuilder createEvent(String name){
        return new FirebaseEventBuilder(name);
    }

    /**
     * Collects parameters in a Bundle and records, in call order, which keys are appended to the
     * event name. A subclass decides where sendEvent delivers the finished name and parameters.
     */
    public abstract static class EventBuilder{
        private final String eventName;
        private Bundle params = new Bundle();
        private List<String> keys = new ArrayList<>();

        public EventBuilder(String name){
            eventName = name;
        }

        /**
         * A null value throws NullPointerException on length(). A long value is still sent as a
         * parameter, just not as part of the name.
         */
        public EventBuilder addIndexedParam(String key, String value){
            params.putString(key, value);
            // only short values become part of the event name
            if(value.length() <= 25)
                keys.add(key);
            return this;
        }

        public EventBuilder addParam(String key, String value){
            params.putString(key, value);
            return this;
        }

        public EventBuilder addLongParam(String key, long value){
            params.putLong(key, value);
            return this;
        }

        public EventBuilder setValue(long value){
            params.putLong("value", value);//NONNLS
            return this;
        }

        /**
         * Appends "_" plus each indexed value to the base name, removes every character that is
         * not a letter, digit or underscore, and then truncates. Example: base "Save" with indexed
         * value "disk full!" gives Save_disk full!, which becomes Save_diskfull.
         */
        public void send() {
            String name = eventName;

            for(String key : keys){
                name += "_" + params.getString(key);
            }

            if(!name.matches("^[a-zA-Z0-9_]*$"))
                name = name.replaceAll("[^a-zA-Z0-9_]", "");

            // event names are cut to 40 characters
            if(name.length() > 40)
                name = name.substring(0, 40);

            sendEvent(name, params);
        }

        /**
         * Unlike addIndexedParam, this adds both keys no matter how long the text is, so a long
         * fail_type depends on the 40-character cut in send.
         */
        public EventBuilder setFailType(String text) {
            params.putString("event_type", "fail"); //NONNLS
            params.putString("fail_type", text);//NONNLS
            keys.add("event_type");//NONNLS
            keys.add("fail_type");//NONNLS
            return this;
        }

        public abstract void sendEvent(String name, Bundle params);
    }

    /**
     * An inner, non-static class, so it can reach its app's analytics field. Events are dropped
     * while that field is null.
     */
    public class FirebaseEventBuilder extends EventBuilder{

        public FirebaseEventBuilder(String name) {
            super(name);
        }

        @Override
        public void sendEvent(String name, Bundle params) {
            if (getAnalytics(ARLabsApp.this) != null) {
                getAnalytics(ARLabsApp.this).logEvent(name, params);
            }
        }
    }
    //\Analytics

    public File getLogFile() {
        return logFile;
    }

    /**
     * initAnalytics runs before the null-context check so that the logFailure call there can send.
     * If the context is null, the application object itself is used as the context. The crash
     * handler is installed last, after the current default has been saved for chaining.
     */
    public void initialize(){
        instance = this;
        appContext = getApplicationContext();
        handler = new WeakHandler(this);

        initAnalytics();

        if(appContext == null){
            FirebaseCrashlytics.getInstance().log("ARLabs.onCreate: getApplicationContext null"); //NONNLS
            logFailure("Log", "APPLICATION_CONTEXT_NULL"); //NONNLS
            appContext = instance;
        }

        detectInstallerStore();
        loadVersionInfo();

        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * mkdirs returns false when the folder already exists, so isDirectory decides. Null is
     * returned only when the folder could not be created and does not exist.
     */
    public File getTempDir(){
        File file = new File(getCacheDir(), "Temp"); //NONNLS
        if(!file.mkdirs() && !file.isDirectory())
            return null;
        return file;
    }

    /**
     * WeakReference handler that calls instance.dispatchMessage
     */
    public static class WeakHandler extends Handler {
        /**
         * A weak reference, so this main-looper handler does not itself keep the application
         * object reachable.
         */
        WeakReference<ARLabsApp> appRef = null;
        WeakHandler(ARLabsApp app){
            super(Looper.getMainLooper());
            appRef = new WeakReference<>(app);
        }

        @Override
        public void handleMessage(Message msg) {
            ARLabsApp app = appRef.get();
            if(app != null)
                app.dispatchMessage(msg);
        }
    }

    /**
     * Empty hook that WeakHandler forwards messages to. A subclass can override it to handle them.
     */
    public void dispatchMessage(Message message){

    }

    /**
     * Any exception leaves analytics null, and every analytics path checks for null before use.
     */
    public void initAnalytics(){
        try {
            analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        } catch (Exception e1){
        }
    }

    /**
     * Keeps one logcat file per calendar day under files/Logcat. It returns early when today's
     * file is already the current log. Otherwise it runs a shell rm command that excludes today's
     * file name, calls BatteryUtils.prepareLogcat, and starts logcat writing to the new file.
     */
    public void rotateLogcat(){
        File filesDir = getFilesDir();
        File logcatDir = new File(filesDir, "Logcat"); //NONNLS
        if(!logcatDir.mkdirs() && !logcatDir.isDirectory())
            return;

        String now = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File newFile = new File(logcatDir, String.format("logcat-%s.txt", now));//NONNLS
        // File.compareTo compares path names, so 0 means logFile already points to today's file.
        if(logFile != null && newFile.compareTo(logFile) == 0) return;

        String cmd = "cd " + logcatDir.getAbsolutePath() + " && rm -f !(" + newFile.getName() + ")"; //NONNLS
        String[] cmdline = {"sh", "-c", cmd}; //NON-NLS

        //delete old logs
        try {
            Runtime.getRuntime().exec(cmdline);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        BatteryUtils.prepareLogcat();

        //start new logcat
        logFile = null;
        try {
            String pid = Integer.toString(android.os.Process.myPid());
            // --pid limits output to this process, and *:D keeps debug level and above for every
            // tag.
            String cmd1 = "logcat -f " + newFile.getAbsolutePath() + " --pid=" + pid + " *:D";//NONNLS
            Runtime.getRuntime().exec(cmd1);
            logFile = newFile;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the installer package name, using getInstallSourceInfo on API 30 and later and the
     * older call before that, and checks substrings in order. A null or unmatched name maps to
     * GooglePlay, so this method never sets Unknown. Example: an installer name containing
     * "samsung" but not "amazon" gives SamsungStore.
     */
    public void detectInstallerStore() {
        String installer = null;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            try {
                InstallSourceInfo sourceInfo = getPackageManager().getInstallSourceInfo(getPackageName());
                if(sourceInfo != null)
                    installer = sourceInfo.getInstallingPackageName();
            } catch (Exception e1){
                //ignore
            }
        } else
            installer = getPackageManager().getInstallerPackageName(getPackageName());

        if(installer != null && installer.contains("amazon")){
            store = Store.AmazonStore;
        }
        else if(installer != null && installer.contains("samsung")){
            store = Store.SamsungStore;
        }
        else if(installer != null && installer.contains("huawei")){
            store = Store.HuaweiAppGallery;
        } else{
            store = Store.GooglePlay;
        }
    }
}
