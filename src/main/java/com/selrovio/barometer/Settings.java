/*
 * Keeps the barometer app's settings in one lazily created object. Stored user choices come from
 * the SharedPreferences file "com.arlabs-mobile.barometer.settings", and tunable constants come
 * from Firebase Remote Config; both are held in instance fields and read through getters.
 * getInstance runs loadPreferences once. That call loads the stored values, rewrites the whole
 * store when the saved settings version differs from the app version code or the interstitial time
 * key is missing, then fetches remote config, whose completion callback re-extracts the constants.
 * Setters either mark the dirty flag for a later savePreferences or write their own key at once
 * with apply(). Elevation and HGT source lists are built from priority numbers into arrays ordered
 * by priority, and most changes are announced through EventNotifier events.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import app.prefs.BatteryUtils;

import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.utils.ARLabsApp;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Settings {

    /**
     * Null until the first getInstance call; getSavedLogLevel checks it to choose between the
     * in-memory value and a direct read of preferences.
     */
    private static Settings instance;

    /**
     * Creates and loads the object on first use and times loadPreferences with elapsedRealtime,
     * which is monotonic and unaffected by changes to the wall clock.
     */
    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            long loadStart = SystemClock.elapsedRealtime();
            instance.loadPreferences();
            long loadStop = SystemClock.elapsedRealtime();
            // logLevel has just been loaded from preferences inside loadPreferences, so whether
            // this timing line is logged follows the stored level.
            if (instance.logLevel.isMediumOrAbove())
                Log.d("Settings", String.format("Settings.loadPreferences() took %d ms", loadStop - loadStart));
        }
        return instance;
    }

    /**
     * Gives the log level without the full load that getInstance performs: before the object
     * exists it parses the stored "log_level" string, and a missing key or an unparsable value
     * gives Low.
     */
    public static LogLevel getSavedLogLevel() {
        if (instance != null) {
            return instance.logLevel;
        } else {
            // Mode 0 is Context.MODE_PRIVATE; the same file name and mode are used by every read
            // and write in this class.
            SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
            return LogLevel.parse(prefs.getString("log_level", LogLevel.Low.toString()));
        }
    }

    private Settings() {

    }


    /**
     * isMediumOrAbove compares declaration order, so inserting a constant between these would
     * change which levels count as Medium or above.
     */
    public enum LogLevel {
        Low,
        Medium,
        High;

        /**
         * valueOf is case-sensitive and throws for unknown names and for null; both cases land in
         * the catch. For example, "medium" or a null string gives Low.
         */
        public static LogLevel parse(String s) {
            try {
                return LogLevel.valueOf(s);
            } catch (Exception ex) {
                return LogLevel.Low;
            }
        }

        public boolean isHigh() {
            return this == High;
        }

        public boolean isMediumOrAbove() {
            // Enum compareTo uses ordinals (Low 0, Medium 1, High 2), so this is true for Medium
            // and High only.
            return this.compareTo(Medium) >= 0;
        }
    }

    /**
     * The constant name is what gets stored under "user_level" and sent as an analytics property,
     * so renaming a constant changes the stored values and makes old ones parse as Unknown.
     */
    public enum UserLevel {
        Unknown,
        Free,
        Free_TimerPro,
        Free_BuyedPro_NoAds,
        Free_PlayPass_NoAds,
        Pro,
        Pro_NoLicense;

        /**
         * Any stored name that no longer matches a constant, or a null string, falls back to
         * Unknown instead of throwing.
         */
        public static UserLevel parse(String s) {
            try {
                return UserLevel.valueOf(s);
            } catch (Exception ex) {
                return UserLevel.Unknown;
            }
        }

        /**
         * Excludes Unknown, Free and Pro_NoLicense; Pro_NoLicense counts in isProOrLicensed but
         * not here.
         */
        public boolean isPaidTier() {
            return (this == Free_TimerPro) || (this == Free_BuyedPro_NoAds) || (this == Free_PlayPass_NoAds) || (this == Pro);
        }

        /**
         * Includes Pro_NoLicense but not Free_TimerPro, the reverse of isPaidTier for those two
         * levels.
         */
        public boolean isProOrLicensed() {
            return (this == UserLevel.Free_BuyedPro_NoAds) || (this == UserLevel.Free_PlayPass_NoAds) || (this == UserLevel.Pro) || (this == Pro_NoLicense);
        }

        /**
         * Only Free and Free_TimerPro qualify; isAdsAllowed depends on this, so Unknown and every
         * paid level get no ads.
         */
        public boolean isFreeTier() {
            return (this == Free) || (this == Free_TimerPro);
        }
    }

    // Базовые настройки
    private boolean loaded = false;
    /**
     * Set by the in-memory setters (offline, calibration). saveUnitPreferences writes only when it
     * is true, and loadPreferences, reloadPreferences and savePreferences clear it.
     */
    private boolean dirty = false;
    /**
     * Version code written by the last savePreferences; when it differs from the app's version
     * code at load time, loadPreferences rewrites every stored key.
     */
    private int settingsVersion;
    private LogLevel logLevel = LogLevel.Low;
    private UserLevel userLevel = UserLevel.Unknown;
    /**
     * Wall-clock milliseconds until which interstitials should wait; persisted under
     * "next_interstitial_time" and checked by isBeforeNextInterstitial.
     */
    private long nextInterstitialTime;
    /**
     * Wall-clock milliseconds recorded by saveLastStopTime and persisted under "last_stop_time".
     */
    private long lastStopTime;

    // FirebaseRemoteConfig
    private FirebaseRemoteConfig remoteConfig;

    // ==============  Общие настройки =========================
    // АйДи баннерной рекламы
    private String bannerAdsId = "";
    // АйДи интерстициал рекламы
    private String interstitialAdsId = "";
    // Запрашивать согласие пользователя (ГДПР)
    private boolean adsAskUserConsent = true;
    // Ожидание согласия пользователя на ГДПР
    private boolean waitUserConsent = true;
    // Разрешен ли показ интерстициал рекламы
    private boolean interstitialEnabled;

    // ================  Принятое значение пользовательского согласия ============================
    private int consentStatus = 0;

    // ================ Настройки рекламы ======================================
    // Ожидать инициализацию рекламы (не дольше initTimeoutMs, msec)
    private boolean waitInitialization = true;
    /**
     * These initial values hold only until loadPreferences runs extractRemoteConfig or
     * applyDefaults, and both of those overwrite them.
     */
    private long initTimeoutMs = 1000;
    // Таймаут (msec) для показа интерстициал рекламы
    private long interstitialTimeoutMs = 3000;
    // Период времени (msec) после показа интерстициал рекламы,
    // до окончания которого следующий показ откладывается.
    private long interstitialPeriodMs = 10*60*1000;

    // ================ Настройки отображения ======================================
    private float trendNormalization = -0.8f;
    /**
     * Comes from the remote key "baro_ui_widget_needs_pro"; applyDefaults sets it to true.
     */
    private boolean widgetNeedsPro = true;
    private boolean weatherAnimated = true;

    // Настройки сервиса высот

    private ElevationWebService.Sources[] elevationSources = null;
    /**
     * Comes from the remote key "baro_airport_backup_geonames"; applyDefaults sets it to true.
     */
    private boolean airportBackupGeonames = true;

    // ========================  Единицы измерения =======================
    private int pressureUnit;

    /**
     * 0 is shown as meters and any other value as feet in describe and in the analytics property.
     */
    private int lengthUnit;
    /**
     * When no value is stored, it is 1 in the Fahrenheit-default countries and 0 elsewhere.
     */
    private int temperatureUnit;
    /**
     * 1 means 24-hour time, as read by is24HourTimeFormat.
     */
    private int timeFormat;
    private int speedUnit;
    private boolean chartShowPoints;
    private boolean chartShowHintTime;
    /**
     * 0 means a single airport; any other value makes isMultipleAirports true.
     */
    private int airportChoice = 1;
    private int airportPressure = 1;
    private boolean airportEnabled;
    private boolean widgetAirportEnabled;
    private boolean sensorEnabled;
    private boolean widgetSensorEnabled;
    private boolean sensorCorrected;
    /**
     * Stored in hPa as formatted by describe; a NaN or infinite stored value is reset to 0 at
     * load.
     */
    private float calibrationOffset;
    /**
     * 0 is the never-calibrated marker tested by isCalibrated; setCalibrationOffset stamps the
     * current time.
     */
    private long calibrationTime;
    private boolean offlineEnabled;
    /**
     * 0 when offline recording is off. At load, offlineEnabled is derived from this value rather
     * than stored on its own.
     */
    private int offlineSamplingPeriod;
    /**
     * isWidgetPeriodValid accepts only 1 to 180; the stored default is 180.
     */
    private int widgetSamplingPeriod;
    /**
     * Only the initializer and applyDefaults set this; extractRemoteConfig reads no key for it.
     */
    private int retryCount = 2;
    private HgtRepo.Sources[] hgtSources = null;
    private String ownServerUrl;
    private String ownS3ServerUrl;
    private String usgsServerUrl;

    /**
     * Loaded and saved with a stored default of 1; no getter is shown.
     */
    private int gpsCoordMode;
    /**
     * No shown code changes this from its initializer.
     */
    private int maxUserTiles = 3;
    /**
     * These country lists are checked with BatteryUtils.isInCountries only when no unit has been
     * stored yet.
     */
    private static final String[] pressureInHgCountries = {"US"};
    private static final String[] lengthFeetCountries = {"US", "GB", "LR", "MM", "BU"};
    private static final String[] temperatureFahrenheitCountries = {"US", "BZ"};
    private static final String[] timeFormat12hCountries = {"US", "UK", "PH", "CA", "AU", "NZ", "IN", "EG", "SA", "CO", "PK", "MY"};

    private static final byte[] encodedData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * synchronized, with the loaded guard, makes repeat calls on this instance return at once.
     * Stored values load first, so logLevel is known when remote config logs.
     * UnitSettings.reloadUnits runs last, after every unit field holds its loaded value.
     */
    private synchronized void loadPreferences() {
        if (loaded) return;

        // modified is true when the stored version differs from the version code or there is no
        // interstitial time. The save then writes every key, so country-derived unit defaults
        // become stored values and stop depending on the country at later loads.
        boolean modified = loadSettingsValues();
        if (modified) savePreferences();

        // Загрузить различные константы из Firebase
        fetchRemoteConfig();

        dirty = false;
        loaded = true;
        UnitSettings.reloadUnits();
    }

    /**
     * setDefaultsAsync does not block, so the first extractRemoteConfig reads whatever values are
     * active at that moment. If no default or fetched value is present yet, extractRemoteConfig
     * falls back to applyDefaults. fetchAndActivate then runs asynchronously, and its callback
     * extracts again. Any exception during setup uses the hard-coded defaults instead.
     */
    private void fetchRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // XML ресурс со значениями по умолчанию
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            extractRemoteConfig();
            // The callback runs later, after getInstance has returned, so logLevel and the fields
            // are read and written at that time.
            remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    // On failure the values from the immediate extraction stay in place, and no
                    // update event is sent.
                    if (!task.isSuccessful()) {
                        Log.d("Settings", "FirebaseRemoteConfig FetchAndActivate Fail");
                        ARLabsApp.getInstance().logFailure("Log_Settings", "Remote_FetchAndActivate");
                        return;
                    }
                    if (logLevel.isMediumOrAbove())
                        Log.d("Settings", "FirebaseRemoteConfig FetchAndActivate Completed");
                    extractRemoteConfig();
                    // Dispatched only after the fields are refreshed, so listeners reading getters
                    // see the new remote values.
                    EventNotifier.getInstance().dispatch(EventNotifier.Event.Settings_RemoteConfigUpdate);
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            ARLabsApp.getInstance().logFailure("Log_Settings", "Remote_Init");
            applyDefaults();
        }
    }

    /**
     * Hard-coded fallback for every remote-controlled field: 600000 ms is 10 minutes and 10800000
     * ms is 3 hours, matching the field initializers. Ad IDs are empty and the server URLs come
     * from string resources. retryCount is reset here as well.
     */
    private void applyDefaults() {
        adsAskUserConsent = true;
        waitUserConsent = true;
        waitInitialization = true;
        initTimeoutMs = 1000L;
        interstitialTimeoutMs = 3000L;
        interstitialEnabled = true;
        interstitialPeriodMs = 600000L;
        restartWaitPeriodMs = 10800000L;
        bannerAdsId = "";
        interstitialAdsId = "";

        trendNormalization = -0.8f;
        weatherAnimated = true;
        widgetNeedsPro = true;

        loadElevationDefaults();
        loadHgtDefaults();
        airportBackupGeonames = true;

        ownServerUrl = ARLabsApp.getAppContext().getResources().getString(R.string.hgt_own_server);
        ownS3ServerUrl = ARLabsApp.getAppContext().getResources().getString(R.string.hgt_own_s3server);
        usgsServerUrl = ARLabsApp.getAppContext().getResources().getString(R.string.hgt_usgs_server);

        retryCount = 2;

        if (logLevel.isMediumOrAbove())
            Log.d("Settings", "Remote Constants has been initialized to default Values");
    }

    /**
     * A negative priority leaves the source out. Priorities are multiplied by 10, giving each
     * level ten slots. put returns the value it displaced, which is moved to the next key until a
     * free slot is found. For example, A at priority 1 takes key 10; B at priority 1 then takes 10
     * and pushes A to 11, so the later insert comes first. Eleven sources at one level would spill
     * into key 20 and push that level's source along.
     */
    private void putElevationSource(TreeMap<Long, ElevationWebService.Sources> treeMap, long priority, ElevationWebService.Sources source) {
        if (priority < 0) return;
        priority *= 10;
        while (source != null) {
            source = treeMap.put(priority, source);
            priority++;
        }
    }

    /**
     * Same slot scheme as putElevationSource, for HGT repositories: a negative priority skips the
     * source, and collisions shift the earlier entry to the next key.
     */
    private void putHgtSource(TreeMap<Long, HgtRepo.Sources> treeMap, long priority, HgtRepo.Sources source) {
        if (priority < 0) return;
        priority *= 10;
        while (source != null) {
            source = treeMap.put(priority, source);
            priority++;
        }
    }


    /**
     * Keys become OFFLINE 0, USGS 10, GEONAMES_PREMIUM_SRTM1 20, GEONAMES_PREMIUM_ASTER 50 and
     * GOOGLE 60, in that order. The -1 entries are left out, and MAPQUEST is not added here.
     */
    private void loadElevationDefaults() {
        TreeMap<Long, ElevationWebService.Sources> sources = new TreeMap<>();
        putElevationSource(sources, 0, ElevationWebService.Sources.OFFLINE);
        putElevationSource(sources, 6, ElevationWebService.Sources.GOOGLE);
        putElevationSource(sources, -1, ElevationWebService.Sources.GOOGLE_ANONYM);
        putElevationSource(sources, 1, ElevationWebService.Sources.USGS);
        putElevationSource(sources, -1, ElevationWebService.Sources.GEONAMES_SRTM1);
        putElevationSource(sources, -1, ElevationWebService.Sources.GEONAMES_SRTM3);
        putElevationSource(sources, -1, ElevationWebService.Sources.GEONAMES_ASTER);
        putElevationSource(sources, 2, ElevationWebService.Sources.GEONAMES_PREMIUM_SRTM1);
        putElevationSource(sources, 5, ElevationWebService.Sources.GEONAMES_PREMIUM_ASTER);
        putElevationSource(sources, -1, ElevationWebService.Sources.EARTHTOOLS);
        setElevationSources(sources);
    }

    /**
     * OwnS3Server gets key 0 and OwnServer key 10, so the S3 server is tried first.
     */
    private void loadHgtDefaults() {
        TreeMap<Long, HgtRepo.Sources> sources = new TreeMap<>();
        putHgtSource(sources, 1, HgtRepo.Sources.OwnServer);
        putHgtSource(sources, 0, HgtRepo.Sources.OwnS3Server);
        setHgtSources(sources);
    }

    /**
     * One key acts as a sentinel: if its source is static, meaning neither a default nor a fetched
     * value exists, every field is reset through applyDefaults. Any exception while reading also
     * triggers applyDefaults, which replaces fields already assigned earlier in this call.
     */
    private void extractRemoteConfig() {
        try {

            FirebaseRemoteConfigValue askUserConsent = remoteConfig.getValue("baro_ads_ask_user_consent");
            if (askUserConsent.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                // Значения по умолчанию не найдены
                Log.d("Settings", "FirebaseRemoteConfig Default values not found");
                ARLabsApp.getInstance().logFailure("Log_Settings", "Remote_NoDefault");
                applyDefaults();
                return;
            }

            // Извлекаем значения констант

            adsAskUserConsent = askUserConsent.asBoolean();
            waitUserConsent = remoteConfig.getBoolean("baro_ads_wait_user_consent");
            waitInitialization = remoteConfig.getBoolean("baro_ads_wait_initialization");
            // No remote key controls this; both this method and applyDefaults set it to true.
            interstitialEnabled = true;

            initTimeoutMs = remoteConfig.getLong("baro_ads_init_timeout_ms");
            interstitialTimeoutMs = remoteConfig.getLong("baro_ads_interstitial_timeout_ms");
            // Remote values are in minutes; for example, 10 becomes 10 * 60 * 1000 = 600000 ms.
            interstitialPeriodMs = remoteConfig.getLong("baro_ads_interstitial_period_minutes") * 60 * 1000;
            restartWaitPeriodMs = remoteConfig.getLong("baro_ads_restartwait_period_minutes") * 60 * 1000;
            bannerAdsId = remoteConfig.getString("baro_ads_banner_adsid");
            interstitialAdsId = remoteConfig.getString("baro_ads_interstitial_adsid");

            trendNormalization = (float) remoteConfig.getDouble("baro_ui_trend_normalization");
            weatherAnimated = remoteConfig.getBoolean("baro_ui_weather_animated");
            widgetNeedsPro = remoteConfig.getBoolean("baro_ui_widget_needs_pro");

            // Сервис высот
            long offlineWs = remoteConfig.getLong("baro_elev_priority_offline");
            long googleWs = remoteConfig.getLong("baro_elev_priority_google");
            long googleAnonymWs = remoteConfig.getLong("baro_elev_priority_googleanonym");
            long usgsWs = remoteConfig.getLong("baro_elev_priority_usgs");
            long geonamesWsFreeSrtm1 = remoteConfig.getLong("baro_elev_priority_geonames_free_srtm1");
            long geonamesWsFreeSrtm3 = remoteConfig.getLong("baro_elev_priority_geonames_free_srtm3");
            long geonamesWsFreeAster = remoteConfig.getLong("baro_elev_priority_geonames_free_aster");
            long geonamesWsPremiumSrtm1 = remoteConfig.getLong("baro_elev_priority_geonames_premium_srtm1");
            long geonamesWsPremiumAster = remoteConfig.getLong("baro_elev_priority_geonames_premium_aster");
            long earthtoolsWs = remoteConfig.getLong("baro_elev_priority_earthtools");
            long mapquestWs = remoteConfig.getLong("baro_elev_priority_mapquest");

            // Insertion order settles ties. With equal priorities, GOOGLE is inserted after
            // GOOGLE_ANONYM, takes the lower key and comes first. MAPQUEST can be enabled only
            // through this remote path.
            TreeMap<Long, ElevationWebService.Sources> sourcesTreeMap = new TreeMap<>();
            putElevationSource(sourcesTreeMap, offlineWs, ElevationWebService.Sources.OFFLINE);
            putElevationSource(sourcesTreeMap, googleAnonymWs, ElevationWebService.Sources.GOOGLE_ANONYM);
            putElevationSource(sourcesTreeMap, googleWs, ElevationWebService.Sources.GOOGLE);
            putElevationSource(sourcesTreeMap, usgsWs, ElevationWebService.Sources.USGS);
            putElevationSource(sourcesTreeMap, geonamesWsFreeSrtm1, ElevationWebService.Sources.GEONAMES_SRTM1);
            putElevationSource(sourcesTreeMap, geonamesWsFreeSrtm3, ElevationWebService.Sources.GEONAMES_SRTM3);
            putElevationSource(sourcesTreeMap, geonamesWsFreeAster, ElevationWebService.Sources.GEONAMES_ASTER);
            putElevationSource(sourcesTreeMap, geonamesWsPremiumSrtm1, ElevationWebService.Sources.GEONAMES_PREMIUM_SRTM1);
            putElevationSource(sourcesTreeMap, geonamesWsPremiumAster, ElevationWebService.Sources.GEONAMES_PREMIUM_ASTER);
            putElevationSource(sourcesTreeMap, earthtoolsWs, ElevationWebService.Sources.EARTHTOOLS);
            putElevationSource(sourcesTreeMap, mapquestWs, ElevationWebService.Sources.MAPQUEST);
            setElevationSources(sourcesTreeMap);

            // Hgt Repository
            long ownServerWs = remoteConfig.getLong("baro_hgtrepo_priority_ownserver");
            long ownS3ServerWs = remoteConfig.getLong("baro_hgtrepo_priority_owns3server");

            TreeMap<Long, HgtRepo.Sources> hgtSourcesTreeMap = new TreeMap<>();
            putHgtSource(hgtSourcesTreeMap, ownServerWs, HgtRepo.Sources.OwnServer);
            putHgtSource(hgtSourcesTreeMap, ownS3ServerWs, HgtRepo.Sources.OwnS3Server);
            setHgtSources(hgtSourcesTreeMap);

            airportBackupGeonames = remoteConfig.getBoolean("baro_airport_backup_geonames");
            ownServerUrl = remoteConfig.getString("baro_hgtrepo_ownserver");
            ownS3ServerUrl = remoteConfig.getString("baro_hgtrepo_owns3server");
            usgsServerUrl = remoteConfig.getString("baro_hgtrepo_usgsserver");


            if (logLevel.isMediumOrAbove())
                Log.d("Settings", "extractConstantsFromRemoteConfig Completed");

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            ARLabsApp.getInstance().logFailure("Log_Settings", "Remote_Extract");
            applyDefaults();
        }
    }

    // Источники упорядочены по приоритету (ключу)
    private void setElevationSources(TreeMap<Long, ElevationWebService.Sources> sources) {
        elevationSources = new ElevationWebService.Sources[sources.size()];
        int i = 0;
        for (Map.Entry<Long, ElevationWebService.Sources> entry : sources.entrySet()) {
            elevationSources[i] = entry.getValue();
            i++;
        }
    }

    /**
     * Same conversion as setElevationSources: array order follows ascending priority keys.
     */
    private void setHgtSources(TreeMap<Long, HgtRepo.Sources> sources) {
        hgtSources = new HgtRepo.Sources[sources.size()];
        int i = 0;
        for (Map.Entry<Long, HgtRepo.Sources> entry : sources.entrySet()) {
            hgtSources[i] = entry.getValue();
            i++;
        }
    }

    public long getInitTimeoutMs() {
        return initTimeoutMs;
    }

    public long getInterstitialTimeoutMs() {
        return interstitialTimeoutMs;
    }

    public long getInterstitialPeriodMs() {
        return interstitialPeriodMs;
    }

    /**
     * Pushes the next allowed time one period past now, for example now + 600000 with a 10-minute
     * period. It persists at once with apply rather than waiting for savePreferences.
     */
    public void updateInterstitialTime() {
        nextInterstitialTime = System.currentTimeMillis() + getInterstitialPeriodMs();

        SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("next_interstitial_time", nextInterstitialTime);
        editor.apply();
    }

    public String getBannerAdsId() {
        return bannerAdsId;
    }

    public String getInterstitialAdsId() {
        return interstitialAdsId;
    }

    public boolean isWaitInitialization() {
        return waitInitialization;
    }

    /**
     * When waitUserConsent is false, consent does not block ads. Otherwise only the statuses 1, 3
     * and -1 pass; 0, 2 and any other value do not.
     */
    public boolean isConsentAllowed() {
        return !waitUserConsent ||
                (consentStatus == 1) ||
                (consentStatus == 3) ||
                (consentStatus == -1);
    }

    /**
     * Needs both a free-tier user level (Free or Free_TimerPro) and passing consent.
     */
    public boolean isAdsAllowed() {
        return userLevel.isFreeTier() && isConsentAllowed();
    }

    /**
     * -1 is kept only in memory and stored as 0, so after a restart it loads as 0. The event fires
     * on any change, and also for a repeated -1: setting -1 twice writes once but notifies twice.
     */
    public void setConsentStatus(int consentStatus) {
        if (this.consentStatus != consentStatus) {
            this.consentStatus = consentStatus;

            SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("consent_status", this.consentStatus != -1 ? this.consentStatus : 0);
            editor.apply();

            EventNotifier.getInstance().dispatch(EventNotifier.Event.ConsentStatus_Change);
        } else {
            // Для статуса -1 все равно оповещаем
            if (consentStatus == -1)
                EventNotifier.getInstance().dispatch(EventNotifier.Event.ConsentStatus_Change);
        }
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /**
     * Returns true only while the current time has not passed nextInterstitialTime. A time more
     * than one period ahead, as after the clock moved back, is reset to one period from now.
     */
    public boolean isBeforeNextInterstitial() {
        long nowMsec = System.currentTimeMillis();
        boolean beforeNext = (nowMsec <= nextInterstitialTime);
        if (beforeNext) {
            long maxTime = nowMsec + getInterstitialPeriodMs();
            // Example: now 1000000, period 600000, stored time 5000000. That is beyond 1600000, so
            // it is reset to 1600000; this call still returns true.
            if (nextInterstitialTime > maxTime) {
                updateInterstitialTime();
            }
        }
        return beforeNext;
    }

    public float getTrendNormalization() {
        return trendNormalization;
    }

    /**
     * Written with apply at once; savePreferences does not include this key.
     */
    public void saveLastStopTime() {
        lastStopTime = System.currentTimeMillis();
        SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_stop_time", lastStopTime);
        editor.apply();
    }


    public long getRestartWaitPeriodMs() {
        return restartWaitPeriodMs;
    }

    public long getLastStopTime() {
        return lastStopTime;
    }

    /**
     * Initial 3 hours, 10800000 ms. extractRemoteConfig or applyDefaults overwrites it during
     * loadPreferences.
     */
    private long restartWaitPeriodMs = 3 * 60 * 60 * 1000; // 3 часа

    public int getLengthUnit() {
        return lengthUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public long getCalibrationTime() {
        return calibrationTime;
    }

    public float getCalibrationOffset() {
        return calibrationOffset;
    }

    public int getPressureUnit() {
        return pressureUnit;
    }

    public boolean isChartShowPoints() {
        return chartShowPoints;
    }

    public boolean isChartShowHintTime() {
        return chartShowHintTime;
    }

    public boolean isMultipleAirports() {
        return airportChoice != 0;
    }

    public int getAirportPressure() {
        return airportPressure;
    }

    /**
     * Offline recording counts only when the sensor is also enabled.
     */
    public boolean isSensorOfflineEnabled() {
        return sensorEnabled && offlineEnabled;
    }

    public int getOfflineSamplingPeriod() {
        return offlineSamplingPeriod;
    }

    /**
     * Turning recording off zeroes the period, and turning it on sets 180. That way the
     * offlineEnabled derived at the next load matches, once savePreferences has run. Only dirty is
     * set here, and the event fires only when the flag actually changed.
     */
    public void setOfflineEnabled(boolean enabled) {
        boolean changed = offlineEnabled != enabled;
        if (offlineEnabled && !enabled) {
            dirty = true;
            offlineEnabled = enabled;
            offlineSamplingPeriod = 0;
        } else if (!offlineEnabled && enabled) {
            dirty = true;
            offlineEnabled = enabled;
            offlineSamplingPeriod = 180;
        }
        dirty = dirty || offlineEnabled != enabled;
        if (changed)
            EventNotifier.getInstance().dispatch(EventNotifier.Event.Offline_Change);
    }

    /**
     * A time of 0 makes isCalibrated false. The change is in memory only until savePreferences
     * runs.
     */
    public void resetCalibration() {
        calibrationOffset = 0.0f;
        calibrationTime = 0;
        dirty = true;
        EventNotifier.getInstance().dispatch(EventNotifier.Event.Calibration);
    }

    public int getWidgetSamplingPeriod() {
        return widgetSamplingPeriod;
    }

    public boolean isAirportEnabled() {
        return airportEnabled;
    }

    public boolean isWidgetAirportEnabled() {
        return widgetAirportEnabled;
    }

    /**
     * Relies on 0 as the never-calibrated marker; setCalibrationOffset always stores the current
     * time.
     */
    public boolean isCalibrated() {
        return calibrationTime != 0;
    }

    public boolean isSensorCorrected() {
        return sensorCorrected;
    }

    public boolean isSensorEnabled() {
        return sensorEnabled;
    }

    public boolean isWidgetSensorEnabled() {
        return widgetSensorEnabled;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getSpeedUnit() {
        return speedUnit;
    }

    /**
     * When no value is stored, loadSettingsValues takes this from the device's 24-hour setting.
     */
    public boolean is24HourTimeFormat() {
        return timeFormat == 1;
    }

    /**
     * True for Unknown and Free_TimerPro. This is a different set from UserLevel.isFreeTier, which
     * is Free and Free_TimerPro.
     */
    public boolean isFreeUserLevel() {
        return ((userLevel == UserLevel.Unknown) || (userLevel == UserLevel.Free_TimerPro));
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isWeatherAnimated() {
        return weatherAnimated;
    }

    /**
     * Inclusive range 1 to 180: the default 180 passes, while 0 and 181 fail.
     */
    public boolean isWidgetPeriodValid() {
        return (widgetSamplingPeriod > 0) && (widgetSamplingPeriod <= 3 * 60);
    }

    public UserLevel getUserLevel() {
        return userLevel;
    }

    /**
     * Reads every stored key into its field, with defaults for missing keys, and leaves the remote
     * constants alone. It returns true when the store should be rewritten: the stored version is 0
     * (never saved) or differs from the version code, or there is no interstitial time.
     * reloadPreferences ignores this result.
     */
    public synchronized boolean loadSettingsValues() {

        Context context = ARLabsApp.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
        boolean modified = false;
        settingsVersion = prefs.getInt("settings_version", 0);
        modified = (settingsVersion != ARLabsApp.getVersionCode());
        logLevel = LogLevel.parse(prefs.getString("log_level", LogLevel.Low.toString()));
        userLevel = UserLevel.parse(prefs.getString("user_level", UserLevel.Unknown.toString()));
        consentStatus = prefs.getInt("consent_status", 0);

        // On first run the first interstitial is held back one minute, 60000 ms, and modified
        // forces this value to be saved.
        if (!prefs.contains("next_interstitial_time")) {
            nextInterstitialTime = System.currentTimeMillis() + (60 * 1000);
            modified = true;
        } else
            nextInterstitialTime = prefs.getLong("next_interstitial_time", 0);
        lastStopTime = prefs.getLong("last_stop_time", 0);


        // Index 3 is inHg in describe's unit list (hPa, mbar, mmHg, inHg, psi); other countries
        // get hPa, index 0.
        if (prefs.contains("pressure_unit")) {
            pressureUnit = prefs.getInt("pressure_unit", 0);
        } else {
            // Зависимость от текущей страны / все остальные по умолчанию
            pressureUnit = BatteryUtils.isInCountries(pressureInHgCountries) ? 3 : 0; // inHg
        }

        if (prefs.contains("length_unit")) {
            lengthUnit = prefs.getInt("length_unit", 0);
        } else {
            // Зависимость от текущей страны / все остальные по умолчанию
            lengthUnit = BatteryUtils.isInCountries(lengthFeetCountries) ? 1 : 0; // feet
        }

        if (prefs.contains("temperature_unit")) {
            temperatureUnit = prefs.getInt("temperature_unit", 0);
        } else {
            // Зависимость от текущей страны / все остальные по умолчанию
            temperatureUnit = BatteryUtils.isInCountries(temperatureFahrenheitCountries) ? 1 : 0; // fahrenheint
        }

        if (prefs.contains("time_format")) {
            timeFormat = prefs.getInt("time_format", 1);
        } else {
            // Follows the device's 24-hour setting for the given context, giving 1 for 24-hour and
            // 0 otherwise.
            DateFormat format = new DateFormat();
            timeFormat = format.is24HourFormat(context) ? 1 : 0;
        }

        speedUnit = prefs.getInt("speed_unit", 0);
        gpsCoordMode = prefs.getInt("gps_coord_mode", 1);
        airportEnabled = prefs.getBoolean("airport_enabled", true);
        sensorEnabled = prefs.getBoolean("sensor_enabled", true);
        sensorCorrected = prefs.getBoolean("sensor_corrected", true);
        calibrationOffset = prefs.getFloat("calibration_offset", 0.0f);
        calibrationTime = prefs.getLong("calibration_time", 0);
        offlineSamplingPeriod = prefs.getInt("offline_sampling_period", 3 * 60);
        // Enabled only when 0 < period < 1440. The default 180 gives true, and the 0 written by
        // setOfflineEnabled(false) gives false.
        offlineEnabled = (offlineSamplingPeriod > 0) && (offlineSamplingPeriod < 24 * 60);
        airportChoice = prefs.getInt("airport_choice", 1);
        airportPressure = prefs.getInt("airport_pressure", 1);
        chartShowPoints = prefs.getBoolean("chart_show_points", true);
        chartShowHintTime = prefs.getBoolean("chart_show_hinttime", false);
        widgetAirportEnabled = prefs.getBoolean("widget_airport_enabled", true);
        widgetSensorEnabled = prefs.getBoolean("widget_sensor_enabled", true);
        widgetSamplingPeriod = prefs.getInt("widget_sampling_period", 3 * 60);

        // A corrupted stored float could be NaN or infinite; resetting it to 0 keeps calibration
        // arithmetic and describe's output finite, while calibrationTime stays as loaded.
        if (Float.isInfinite(calibrationOffset) || Float.isNaN(calibrationOffset))
            calibrationOffset = 0.0f;

        return modified;
    }

    /**
     * An Unknown level is replaced directly (Free in debug builds, Pro_NoLicense otherwise),
     * skipping setUserLevel's mapping, which would turn Pro_NoLicense into Free in debug builds.
     * Any other level goes through setUserLevel, which maps it for the build type and saves only
     * if that changes it.
     */
    public void forceUserLevel() {
        if (userLevel == UserLevel.Unknown) {
            userLevel = BarometerAppCommon.DEBUG_MODE ? UserLevel.Free : UserLevel.Pro_NoLicense;
            Log.d("Settings", "UserLevel forcibly changed from Unknows to " + userLevel.toString());
            BarometerApp.getInstance2().setAnalyticsProperty("user_level", userLevel.toString());

            // Здесь принудительно сохраним все изменения
            SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_level", userLevel.toString());
            editor.apply();

            EventNotifier.getInstance().dispatch(EventNotifier.Event.UserLevel_Change);
        } else {
            setUserLevel(userLevel);
        }
    }

    /**
     * In debug builds, Free_TimerPro becomes Free, both NoAds levels are kept, and everything else
     * becomes Free. In release builds only Pro and Pro_NoLicense are kept; for example, Free
     * becomes Unknown. Storage, analytics and the event are touched only when the mapped level
     * differs.
     */
    public void setUserLevel(Settings.UserLevel userLevel) {
        UserLevel oldUserLevel = this.userLevel;
        if (BarometerAppCommon.DEBUG_MODE) {
            switch (userLevel) {
                case Free:
                case Free_TimerPro:
                    System.currentTimeMillis();
                    this.userLevel = UserLevel.Free;
                    break;
                case Free_BuyedPro_NoAds:
                case Free_PlayPass_NoAds:
                    this.userLevel = userLevel;
                    break;
                default:
                    this.userLevel = UserLevel.Free;
                    break;
            }
        } else {
            switch (userLevel) {
                case Pro:
                case Pro_NoLicense:
                    this.userLevel = userLevel;
                    break;
                default:
                    this.userLevel = UserLevel.Unknown;
                    break;
            }
        }

        if (oldUserLevel != this.userLevel) {
            String strValue = this.userLevel.toString();
            SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_level", strValue);
            editor.apply();
            BarometerApp.getInstance2().setAnalyticsProperty("user_level", strValue);

            if (logLevel.isMediumOrAbove())
                Log.d("Settings", "UserLevel set to: " + strValue);

            EventNotifier.getInstance().dispatch(EventNotifier.Event.UserLevel_Change);
        }
    }

    /**
     * interstitialEnabled is always true after loading, so in practice this follows isAdsAllowed.
     */
    public boolean isInterstitialAllowed() {
        return interstitialEnabled && isAdsAllowed();
    }

    /**
     * Stamping the time makes isCalibrated true. The offset stays in memory until savePreferences
     * runs.
     */
    public void setCalibrationOffset(float calibrationOffset) {
        this.calibrationOffset = calibrationOffset;
        calibrationTime = System.currentTimeMillis();
        dirty = true;
        EventNotifier.getInstance().dispatch(EventNotifier.Event.Calibration);
    }

    /**
     * Attaches describe's text as the custom key "Settings", so crash reports carry the settings
     * current at that moment.
     */
    public void logToCrashlytics() {
        FirebaseCrashlytics.getInstance().setCustomKey("Settings", describe());
    }

    /**
     * A pressure index outside 0 to 4 is printed as its raw number, and a calibrationTime of 0 is
     * formatted as the epoch in the default time zone. It reads elevationSources.length, which
     * loadPreferences sets through extractRemoteConfig or applyDefaults.
     */
    private final String describe() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
        String[] pressureUnits = new String[]{"hPa", "mbar", "mmHg", "inHg", "psi"};
        return String.format("Setting version: %s\nLogLevel: %s\nPressureUnit: %s\nLenghtUnit: %s\nAirportEnabled: %s [%s], SensorEnabled: %s [%s]\nWidgetAirportEnabled: %s, WidgetSensorEnabled: %s [Recording period: %s min]\nCalibration: %s [Offset], %s [Time]\nRecording enabled: %s [Period: %s min]\nElevation Sources: %s\nUserLevel: %s",
                Integer.toString(settingsVersion),
                logLevel.toString(),
                (pressureUnit >= 0) && (pressureUnit < 5) ? pressureUnits[pressureUnit] : Integer.toString(pressureUnit),
                lengthUnit == 0 ? "meters" : "feet",
                Boolean.toString(airportEnabled),
                airportChoice == 0 ? "Single" : "Multiple",
                Boolean.toString(sensorEnabled),
                sensorCorrected ? "MSL corrected" : "RAW",
                Boolean.toString(widgetAirportEnabled),
                Boolean.toString(widgetSensorEnabled),
                Integer.toString(widgetSamplingPeriod),
                String.format(Locale.US, "%.1f hPA", calibrationOffset),
                formatter.format(calibrationTime),
                Boolean.toString(offlineEnabled),
                Integer.toString(offlineSamplingPeriod),
                getElevationSourcesName(),
                userLevel.toString()
        );
    }

    public final void logSettings() {
        Log.d("Settings", describe());
    }

    public String getOwnServerUrl() {
        return ownServerUrl;
    }

    public String getOwnS3ServerUrl() {
        return ownS3ServerUrl;
    }

    public String getUsgsServerUrl() {
        return usgsServerUrl;
    }

    public ElevationWebService.Sources[] getElevationSources() {
        return elevationSources;
    }

    public HgtRepo.Sources[] getHgtSources() {
        return hgtSources;
    }

    public boolean isBackupGeonamesEnabled() {
        return airportBackupGeonames;
    }

    /**
     * Joins source codes with "-" in priority order, for example code0-code1 for two sources; an
     * empty array gives "NONE".
     */
    private final String getElevationSourcesName() {
        if (elevationSources.length == 0) return "NONE";
        String value = elevationSources[0].getCode();
        for (int i = 1; i < elevationSources.length; i++) {
            value = value + "-" + elevationSources[i].getCode();
        }
        return value;
    }

    /**
     * Offline-map tiles that a user without Pro may keep; HgtRepo trims the oldest beyond this.
     */
    public int getMaxUserTiles() {
        return maxUserTiles;
    }

    public boolean isWidgetNeedsPro() {
        return widgetNeedsPro;
    }

    /**
     * Re-reads stored values and clears dirty without saving, so unsaved in-memory changes are
     * lost. Unlike loadPreferences it does not rewrite the store on a version mismatch and does
     * not refetch remote config. It then dispatches Settings_Reload.
     */
    public synchronized void reloadPreferences() {
        loadSettingsValues();
        dirty = false;
        loaded = true;
        UnitSettings.reloadUnits();
        EventNotifier.getInstance().dispatch(EventNotifier.Event.Settings_Reload);
    }

    /**
     * Writes only when something is dirty, but sets both analytics properties on every call.
     */
    public void saveUnitPreferences() {
        if (dirty) savePreferences();
        ARLabsApp.getInstance().setAnalyticsProperty("length_unit", lengthUnit == 0 ? "meters" : "feet");
        ARLabsApp.getInstance().setAnalyticsProperty("pressure_unit", UnitSettings.getPressureUnit());
    }

    /**
     * Writes every stored user setting in one editor; consent_status and last_stop_time are
     * written by their own setters instead. apply updates the in-memory store at once and writes
     * to disk in the background. Recording settingsVersion means the next load sees no version
     * mismatch.
     */
    public synchronized void savePreferences() {
        SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // The version code is stored as an int; loadSettingsValues compares the stored int
        // directly with getVersionCode.
        int versionCode = (int) ARLabsApp.getVersionCode();
        editor.putInt("settings_version", versionCode);
        editor.putLong("next_interstitial_time", nextInterstitialTime);
        editor.putString("user_level", userLevel.toString());
        editor.putString("log_level", logLevel.toString());
        editor.putInt("length_unit", lengthUnit);
        editor.putBoolean("airport_enabled", airportEnabled);
        editor.putBoolean("sensor_enabled", sensorEnabled);
        editor.putBoolean("sensor_corrected", sensorCorrected);
        editor.putFloat("calibration_offset", calibrationOffset);
        editor.putLong("calibration_time", calibrationTime);
        editor.putInt("offline_sampling_period", offlineSamplingPeriod);
        editor.putInt("airport_choice", airportChoice);
        editor.putInt("airport_pressure", airportPressure);
        editor.putInt("gps_coord_mode", gpsCoordMode);
        editor.putInt("pressure_unit", pressureUnit);
        editor.putInt("temperature_unit", temperatureUnit);
        editor.putInt("time_format", timeFormat);
        editor.putInt("speed_unit", speedUnit);
        editor.putBoolean("chart_show_points", chartShowPoints);
        editor.putBoolean("chart_show_hinttime", chartShowHintTime);
        editor.putBoolean("widget_airport_enabled", widgetAirportEnabled);
        editor.putBoolean("widget_sensor_enabled", widgetSensorEnabled);
        editor.putInt("widget_sampling_period", widgetSamplingPeriod);

        editor.apply();
        settingsVersion = versionCode;
        dirty = false;
    }
}
