/*
 * Runs the barometer app's long-lived background work: pressure sampling, fused location, web and
 * GPS elevation, airport weather and reverse geocoding, with the results written into the shared
 * Status singleton. Sensor callbacks, location callbacks, binder calls and start intents do not
 * act directly; they post messages to one handler, and MSG_TICK runs onTick, which computes needs
 * from Status and Settings and then dispatches them. Dispatching picks the operating Mode and
 * location mode, starts or stops the barometer, and schedules the next wake-up through a handler
 * timer, a backup alarm and a job. Mode, location mode, widget presence and the initialized flag
 * live in ServiceStatus and are persisted to SharedPreferences. A bound client keeps the service
 * Continuous, and unbinding is deferred through MSG_UNBOUND. A static weak reference to the live
 * instance lets the static helpers query state without binding.
 */
package com.selrovio.barometer;

import app.prefs.BatteryUtils;
import app.prefs.NetworkUtils;
import app.prefs.WeakCallbackHandler;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selrovio.barometer.Status.MeasureNeed;
import com.selrovio.barometer.Status.Warning;
import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.barometer.elevation.FetchOptions;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.barometer.receivers.BridgeJobService;
import com.selrovio.barometer.receivers.ConnectivityReceiver;
import com.selrovio.barometer.receivers.LocaleChangeReceiver;
import com.selrovio.barometer.receivers.LocationReceiver;
import com.selrovio.barometer.receivers.TimeChangeReceiver;
import com.selrovio.barometer.receivers.UpdatePressure;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.SerializableLocation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each component created in onCreate reports back to this one object through the interfaces listed
 * here, and handleMessage (Handler.Callback) processes every message posted through handler, so
 * the whole state machine is driven from that message queue.
 */
public class BarometerService extends Service implements
		PressureSensor.PressureListener, GpsAltimeter.AltitudeCallback,
		ElevationWebService.ElevationListener, ReverseGeocodeHelper.GeocodeListener, AirportSearch.WeatherListener,
		EventNotifier.Listener, Handler.Callback {
	/**
	 * Location updates are requested with Looper.getMainLooper(), so these callbacks run on the
	 * main thread, but they still only post messages and leave all state changes to handleMessage.
	 */
	private final class LocationUpdateCallback extends LocationCallback {
		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			// The callback object is created as a field initializer, before onCreate assigns
			// handler, so a callback that arrives early must not dereference it.
			if (handler != null) {
				// Availability changes are not interpreted here; MSG_LOCATIONMODECHANGED makes the
				// handler re-read permission and provider state through updateLocationStatus.
				handler.sendEmptyMessage(MSG_LOCATIONMODECHANGED);
			}
		}

		@Override
		public void onLocationResult(LocationResult locationResult) {
			// created is false before onCreate completes and again from the start of onDestroy, so
			// results that arrive outside that window are dropped.
			if (created) {
				sendLocationMessage(locationResult.getLastLocation());
			}
			else {
				BatteryUtils.log(Log.ERROR, TAG, "onLocationResult with not created Service");
				// locationFailed stays set after the first drop, so only the second and later
				// drops also report device state and record an exception; the first one is only
				// logged.
				if (locationFailed) {
					ARLabsApp.getInstance().reportDeviceState();
					FirebaseCrashlytics.getInstance().recordException(new Exception("StartCommand_onNotCreated"));
				}
				locationFailed = true;
			}
		}
	}

	/**
	 * onBind returns an instance of this binder; getService is package-private, so only callers in
	 * this package can reach the service object through it.
	 */
	public class LocalBinder extends Binder {
		BarometerService getService() {
			return BarometerService.this;
		}
	}

	/**
	 * Holds the four values that must survive process death: whether the service was ever
	 * initialized, the operating Mode, the LocationMode and whether any widget exists. The live
	 * service owns one instance, and getServiceStatus builds throwaway copies from the preferences
	 * when no service is running.
	 */
	public static class ServiceStatus {
		private static String STATUS_TAG = "ServiceStatus";
		private static final String PREFERENCES_NAME = "com.arlabs-mobile.barometer.service";
		private static final String PK_INITIALIZED = "initialized";
		private static final String PK_MODE = "mode";
		private static final String PK_LOCATION_MODE = "location_mode";
		private static final String PK_ANY_WIDGET = "any_widget";

		/**
		 * These defaults stand until load or loadFrom overwrites them, and they are also the
		 * values used when a key is missing from the preferences.
		 */
		public boolean initialized = false;
		public Mode mode = Mode.Idle;
		public LocationMode locationMode = LocationMode.Off;
		public boolean anyWidget = false;

		/**
		 * Reads only the initialized key, so isInitialized can answer without building a whole
		 * ServiceStatus.
		 */
		public static boolean wasInitialized() {
			final SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences(PREFERENCES_NAME,
					Context.MODE_PRIVATE);
			return prefs.getBoolean(PK_INITIALIZED, false);
		}

		private final void load() {
			Context ctx = ARLabsApp.getAppContext();
			loadFrom(ctx);
		}

		/**
		 * Unknown or corrupted mode strings fall back to Idle and Off through the parse methods,
		 * so a bad stored value never throws here.
		 */
		private final void loadFrom(final Context ctx) {
			final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			initialized = prefs.getBoolean(PK_INITIALIZED, false);
			mode = Mode.parse(prefs.getString(PK_MODE, Mode.Idle.toString()));
			locationMode = LocationMode.parse(prefs.getString(PK_LOCATION_MODE, LocationMode.Off.toString()));
			anyWidget = prefs.getBoolean(PK_ANY_WIDGET, false);
		}

		/**
		 * All four keys are written in one editor; apply() persists asynchronously, so the
		 * in-memory fields are the authoritative copy until the write lands.
		 */
		private final void save() {
			final SharedPreferences.Editor state = ARLabsApp.getAppContext().getSharedPreferences(PREFERENCES_NAME,
					Context.MODE_PRIVATE).edit();
			state.putBoolean(PK_INITIALIZED, initialized);
			state.putString(PK_MODE, mode.toString());
			state.putString(PK_LOCATION_MODE, locationMode.toString());
			state.putBoolean(PK_ANY_WIDGET, anyWidget);
			state.apply();
		}

		/**
		 * The editor is touched only when the value actually flips, so the frequent widget
		 * refreshes that find the same answer cost no preference write.
		 */
		private void setAnyWidget(boolean anyWidgetNew) {
			boolean changed = (anyWidget != anyWidgetNew);
			anyWidget = anyWidgetNew;
			if (changed) {
				final SharedPreferences.Editor state = ARLabsApp.getAppContext().getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE).edit();
				state.putBoolean(PK_ANY_WIDGET, anyWidget);
				state.apply();
			}
		}

		/**
		 * The flag is one-way: once set it is never cleared by this class, and the preference
		 * write happens only on the first false-to-true transition.
		 */
		private void markInitialized() {
			final SharedPreferences.Editor state;
			if (initialized == false) {
				initialized = true;
				state = ARLabsApp.getAppContext().getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE).edit();
				state.putBoolean(PK_INITIALIZED, initialized);
				state.apply();
			}
		}

		/**
		 * Copies the current in-memory state into crash-report keys, so a later recorded exception
		 * carries the mode the service was in.
		 */
		public final void setCrashlyticsKeys() {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCustomKey("SERVICE_Initialized", Boolean.toString(initialized));
			crashlytics.setCustomKey("SERVICE_AnyWidget", Boolean.toString(anyWidget));
			crashlytics.setCustomKey("SERVICE_CurrentMode", mode.toString());
			crashlytics.setCustomKey("SERVICE_LocationMode", locationMode.toString());
		}

		public final void logState() {
			Log.d(STATUS_TAG, String.format("Initialized: %s\nAnyWidget: %s\nCurrentMode: %s\nLocationMode: %s",
					Boolean.toString(initialized), Boolean.toString(anyWidget), mode.toString(), locationMode.toString()));
		}
	}

	public interface UpdateListener {
		void notifyUpdate();
	}

	private static String TAG = "BarometerService";
	public static String ANALYTICS_CATEGORY = "Log_Service";

	/**
	 * Mode describes BarometerService operating mode
	 * For changing this, use setMode()
	 * */
	public enum Mode {
		Idle,
		Continuous,
		Sampling_Waiting,
		Sampling_Active;

		/**
		 * valueOf is case-sensitive and throws on unknown or null names, and both are caught here.
		 * For example, "Sampling_Active" gives Sampling_Active, while "sampling_active" or null
		 * gives Idle.
		 */
		public static Mode parse(String mode) {
			try {
				return Mode.valueOf(mode);
			} catch (Exception e) {
				return Idle;
			}
		}

		/**
		 * True for Continuous and Sampling_Active; setMode uses this to decide on foreground mode
		 * and self-start, and stopServiceSafely and onDestroy use it to refuse or undo stopping.
		 */
		public boolean isMeasuring() {
			return (this == Continuous) || (this == Sampling_Active);
		}

		/**
		 * setMode uses this test to acquire the wake lock and cancel the job when work starts, and
		 * goToSleep and updateLocationMode use it to decide between sleeping and the offline
		 * location request.
		 */
		public boolean isActive() {
			return (this == Continuous) || (this == Sampling_Active);
		}

		/**
		 * True for both sampling modes; updateWarnings uses it to add BAROM_SENSORFAIL_ACK only
		 * while the service runs periodically rather than bound.
		 */
		boolean isSampling() {
			return (this == Sampling_Waiting) || (this == Sampling_Active);
		}
	};

	/**
	 * Selects how fused location is requested in applyLocationRequests: Off requests nothing,
	 * NoPower is passive through the callback, NoPower_Offline is passive through a broadcast
	 * PendingIntent, LowPower is balanced power and GpsActive is high accuracy.
	 */
	enum LocationMode {
		Off,
		NoPower,
		NoPower_Offline,
		LowPower,
		GpsActive;

		/**
		 * Same fallback rule as Mode.parse: any name valueOf rejects, including null, becomes Off.
		 */
		public static LocationMode parse(String location_mode) {
			try {
				return LocationMode.valueOf(location_mode);
			} catch (Exception e) {
				return Off;
			}
		}

		/**
		 * Only LowPower and GpsActive count as locating; the passive modes do not start the
		 * give-up and GPS-warning timers in setLocationMode or set mActiveLocationSearch.
		 */
		boolean isLocating() {
			return (this == LowPower) || (this == GpsActive);
		}
	}

	/**
	 * Null until initStatus runs in onCreate; the static accessors check for null because they can
	 * run while the instance exists but is still being built.
	 */
	private ServiceStatus serviceStatus = null;

	// Notifications
	private NotificationCenter notificationCenter = null;

	// API interfaces
	private GpsAltimeter gpsAltimeter = null;
	/**
	 * Each of these helpers is created in onCreate with this service as its listener, and their
	 * results return through the interface methods further down.
	 */
	private PressureSensor barometer = null;
	private ElevationWebService elevationService = null;
	private ReverseGeocodeHelper locationNameService = null;
	private AirportSearch airportService = null;

	// Handler
	private WeakCallbackHandler handler;

	// Location Service
	private LocationRequest gpsLocationRequest; // Description of GPS LocationRequest
	private LocationRequest lowPowerLocationRequest;
	/**
	 * Offline (NoPower_Offline) updates are delivered to this broadcast PendingIntent instead of
	 * to locationCallback, so they keep arriving while the callback is unregistered.
	 */
	private PendingIntent locationPendingIntent;
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * One callback instance is shared by every request, because removeLocationUpdates has to
	 * receive the same object that was registered.
	 */
	private LocationCallback locationCallback = new LocationUpdateCallback();


	// App Lifecycle
	private IBinder mBinder;
	/**
	 * Obtained once in onCreate and used by scheduleAlarm both to program and to cancel the backup
	 * alarm.
	 */
	private AlarmManager alarmManager;
	/**
	 * Elapsed-realtime target of the backup alarm: -1 before any scheduling, 0 after a cancel, and
	 * a positive time while an alarm is set; scheduleAlarm compares new deadlines against it.
	 */
	private long alarmTime = -1;

	public static ServiceStatus getServiceStatus() {
		return getServiceStatus(null);
	}

	/**
	 * Returns the live service's own object when one exists, so callers see its current state;
	 * otherwise it returns a fresh copy loaded from the given context or from the app context, and
	 * the service never sees changes made to that copy.
	 */
	public static ServiceStatus getServiceStatus(Context context) {
		BarometerService service = (instance != null) ? instance.get() : null;
		if ((service != null) && (service.serviceStatus != null)) {
			return service.serviceStatus;
		}

		ServiceStatus fakeStatus = new ServiceStatus();
		if (context != null) {
			fakeStatus.loadFrom(context);
			return fakeStatus;
		}

		fakeStatus.load();
		return fakeStatus;
	}

	/**
	 * Prefers the live in-memory flag, which markInitialized may have set before its asynchronous
	 * write lands, and falls back to the stored key when no service is running.
	 */
	public static boolean isInitialized() {
		if (instance != null) {
			BarometerService service = instance.get();
			if ((service != null) && (service.serviceStatus != null)) {
				return service.serviceStatus.initialized;
			}
		}

		return ServiceStatus.wasInitialized();
	}

	/**
	 * Reports only whether the device has a GPS provider, not whether it is enabled; on API 31 and
	 * later the provider-properties call replaces the older getProvider lookup.
	 */
	private static boolean hasGpsProvider(final LocationManager locationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return locationManager.getProviderProperties(LocationManager.GPS_PROVIDER) != null;
		}
		else {
			final LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
			return gpsProvider != null;
		}
	}

	/**
	 * Refreshes the permission level and then the LocalizationStatus in Status, and returns true
	 * when either differs from the value read before the call; handleMessage and onStartCommand
	 * use the result to decide whether a tick is worth posting.
	 */
	public static boolean updateLocationStatus(final Context context) {
		boolean changed = false;

		Status fakeStatus = Status.getInstance();
		// Both old values are captured before updateLocationPermission overwrites the permission,
		// so the comparisons at the end detect real changes.
		Status.LocalizationStatus oldStatus = fakeStatus.mLocalizationStatus;
		Status.LocalizationPermission oldPermission = fakeStatus.mLocalizationPermission;

		//INIT LOCALIZATION PERMISSION AND STATUS
		updateLocationPermission(context);

		BarometerService service = null;
		boolean permissionChecking = false;
		// An Activity caller always counts as permission checking; any other context is cast to
		// BarometerService, so only those two kinds of caller are expected here.
		if (context instanceof Activity) {
			permissionChecking = true;
		}
		else {
			service = (BarometerService) context;
			// Reading serviceStatus.mode requires that initStatus already ran, which is why
			// onCreate calls initStatus before this method.
			permissionChecking = ((service.serviceStatus.mode == Mode.Continuous) || BarometerApp.getInstance2().isActivityResumed());
		}

		Status status = Status.getInstance();

		// The status becomes NoPermission when the permission level does not allow active use at
		// all, or when it does not allow coarse use and neither Continuous mode nor a resumed
		// activity is present to justify the check.
		if (!fakeStatus.mLocalizationPermission.allowsActive() || (!fakeStatus.mLocalizationPermission.allowsCoarse() && !permissionChecking)) {
			status.mLocalizationStatus = Status.LocalizationStatus.NoPermission;
		}
		else {

			// From API 28 the master location switch is read directly; Enabled needs both an
			// existing and an enabled GPS provider, otherwise the result is Enabled_NoGPS.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isLocationEnabled()) {
					boolean hasGPS = hasGpsProvider(locationManager);
					boolean gpsEnabled = hasGPS && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					status.mLocalizationStatus = (hasGPS && gpsEnabled) ? Status.LocalizationStatus.Enabled : Status.LocalizationStatus.Enabled_NoGPS;
				}
				else {
					status.mLocalizationStatus = Status.LocalizationStatus.Disabled;
				}
			}
			else {
				//Old devices
				status.mLocalizationStatus = legacyLocationStatus(context);
			}
		}

		if (Settings.getInstance().getLogLevel().isMediumOrAbove()) {
			Log.d(TAG, "LocationStatus = " + status.mLocalizationStatus.toString());
		}

		// The extra breadcrumb is written only while the repeated-tick watchdog is raised, to
		// capture location state around a tick storm.
		if ((context instanceof BarometerService) && ((BarometerService) context).repeatedTicksWarned) {
			FirebaseCrashlytics.getInstance().log("LocationStatus = " + status.mLocalizationStatus.toString());
		}

		// changed starts false, so these two lines simply OR the two comparisons; the permission
		// comparison catches changes that leave LocalizationStatus unchanged.
		changed = changed || (oldStatus != status.mLocalizationStatus);
		changed = changed || (oldPermission != status.mLocalizationPermission);

		return changed;
	}

	/**
	 * Adds foreground flags on top of the ServiceStatus keys; with no live service nothing is set,
	 * so reports then keep whatever keys were set earlier.
	 */
	public static void updateCrashlyticsKeys() {
		BarometerService service = null;
		if (BarometerService.instance != null) {
			service = BarometerService.instance.get();
		}

		if (service != null) {
			if (service.serviceStatus != null) {
				service.serviceStatus.setCrashlyticsKeys();
			}
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCustomKey("SERVICE_Foreground", service.isForeground);
			crashlytics.setCustomKey("SERVICE_ForegroundFail", service.foregroundFailed);
		}
	}

	/**
	 * Published at the end of a successful onCreate and cleared in onTaskRemoved and onDestroy;
	 * holding it weakly lets the static helpers query the service without keeping it alive.
	 */
	private static WeakReference<BarometerService> instance = null;
	/**
	 * The tick watchdog state is reset in onCreate and maintained only by checkTickWatchdog.
	 */
	private long lastTickTime;
	private int tickCount;
	private boolean repeatedTicksWarned;
	private boolean watchdogTripped;
	/**
	 * When set, state changes and handler messages are also written as crash-report breadcrumbs;
	 * it is turned on by a slow onCreate or by the tick watchdog.
	 */
	private boolean crashlyticsLogging;
	/**
	 * Sticky flag set by location-client failures; once set, later location calls log extra
	 * warnings, and dropped callbacks are reported as exceptions.
	 */
	private boolean locationFailed;

	/**
	 * Any exception thrown by the reporting library itself is swallowed, so callers that rethrow
	 * the original exception afterwards always rethrow that one.
	 */
	private static void reportException(Exception e) {
		try {
			BarometerService.updateCrashlyticsKeys();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		catch (Exception exception) {
			//Ignore crashlytics exception
		}
	}

	/**
	 * Before startForeground, API 28 and later require the FOREGROUND_SERVICE permission. A
	 * missing permission or a thrown exception sets foregroundFailed, which keeps setMode from
	 * retrying and makes updateWarnings raise NO_FOREGROUNDPERMISSION.
	 */
	private final void startForegroundMode(Mode newMode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
			if (!hasPermission) {
				foregroundFailed = true;
				Log.d(TAG, "Lack of permission to call startForeground");
				ARLabsApp.getInstance().logEvent(ANALYTICS_CATEGORY, "LackForegroundPermission");
				return;
			}
		}

		try {
			// Notification id 1 is the one foreground notification; the notification content
			// depends on the mode being entered.
			startForeground(1, notificationCenter.createForegroundNotification(newMode));

			if (debugLogging) {
				Log.d(TAG, "startForeground()");
			}

			isForeground = true;
			foregroundFailed = false;
		}
		catch (Exception e) {
			foregroundFailed = true;
			ARLabsApp.getInstance().reportDeviceState();
			Log.e(TAG, "startForeground  FAIL, Exception= " + e.toString());
			FirebaseCrashlytics.getInstance().recordException(new Exception("startForeground FAIL"));
		}
	}

	/**
	 * foregroundFailed is cleared even when the service was not in the foreground, so the next
	 * transition into measuring may try startForeground again.
	 */
	private final void stopForegroundMode() {
		if (isForeground) {
			if (debugLogging) {
				Log.d(TAG, "stopForeground()");
			}

			if (Build.VERSION.SDK_INT >= 24) {
				// On API 24 and later, the flag value 1 is STOP_FOREGROUND_REMOVE, which also
				// removes the notification, matching stopForeground(true) on older versions.
				stopForeground(1);
			} else {
				stopForegroundCompat();
			}

			isForeground = false;
		}

		foregroundFailed = false;
	}

	/**
	 * Pre-API 28 path that maps the system LOCATION_MODE setting: off gives Disabled, battery
	 * saving (network only) gives Enabled_NoGPS, and sensors-only, high accuracy or an unknown
	 * value give Enabled.
	 */
	private static Status.LocalizationStatus legacyLocationStatus(Context context) {
		int mode;
		try {
			mode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
		} catch (android.provider.Settings.SettingNotFoundException e) {
			e.printStackTrace();
			// A missing setting is treated as high accuracy, so the method then reports Enabled
			// rather than Disabled.
			mode = android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
		}
		switch (mode) {
			case android.provider.Settings.Secure.LOCATION_MODE_OFF:
				return Status.LocalizationStatus.Disabled;
			case android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
				return Status.LocalizationStatus.Enabled;
			case android.provider.Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
				return Status.LocalizationStatus.Enabled_NoGPS;
			case android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
				return Status.LocalizationStatus.Enabled;
			default:
				return Status.LocalizationStatus.Enabled;
		}
	}

	/**
	 * Classifies the grants into five levels: no coarse gives None; coarse without fine gives
	 * OnlyActiveCoarse on API 29 and later without background location, else OnlyCorse; fine gives
	 * OnlyActive on API 29 and later without background location, else Ok. Below API 29,
	 * background access is not a separate grant and counts as held.
	 */
	public static void updateLocationPermission(Context context) {
		Status fakeStatus = Status.getInstance();
		boolean hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if ( !hasCoarse ) {
			fakeStatus.mLocalizationPermission = Status.LocalizationPermission.None;
		}
		else {
			boolean hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			if ( !hasFine )  {
				boolean doesNeedBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
				boolean hasBackground = doesNeedBackground &&
						(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);

				if ( doesNeedBackground && !hasBackground ) {
					fakeStatus.mLocalizationPermission = Status.LocalizationPermission.OnlyActiveCoarse;
				}
				else {
					fakeStatus.mLocalizationPermission = Status.LocalizationPermission.OnlyCorse;
				}
			}
			else {
				boolean doesNeedBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
				boolean hasBackground = doesNeedBackground &&
						(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);

				if ( doesNeedBackground && !hasBackground ) {
					fakeStatus.mLocalizationPermission = Status.LocalizationPermission.OnlyActive;
				}
				else {
					fakeStatus.mLocalizationPermission = Status.LocalizationPermission.Ok;
				}
			}
		}

		if (Settings.getInstance().getLogLevel().isMediumOrAbove()) {
			Log.d(TAG, "LocationPermission = " + fakeStatus.mLocalizationPermission.toString());
		}
	}

	/**
	 * Message codes for handleMessage; the values only need to be distinct from each other,
	 * because handleMessage switches on them and each handler removes queued copies of its own
	 * code.
	 */
	static final int MSG_STOP = 116;
	static final int MSG_SLEEP = 115;
	static final int MSG_TIMER = 117;
	static final int MSG_UPDATE_ELEVATION = 108;
	static final int MSG_UPDATE_ELEVATION_TRYONLINE = 109;
	static final int MSG_LOCATIONMODECHANGED = 110;
	static final int MSG_LOCATION = 111;
	static final int MSG_NOTIFY_LISTENER = 112;
	static final int MSG_UPDATE_WIDGETS = 113;
	static final int MSG_UNBOUND = 114;
	static final int MSG_TICK = 105;
	static final int MSG_UPDATE_LOCATIONNAME = 107;
	static final int MSG_UPDATE_AIRPORT = 106;

	static final int MSG_GPS_SATISFIED = 102;
	static final int MSG_GPS_WARNING = 103;
	static final int MSG_GIVEUP_LOCALIZATION = 104;

	/**
	 * Delay before listeners are notified after a result, so several results that arrive close
	 * together produce one MSG_NOTIFY_LISTENER.
	 */
	static final int UI_DELAY_MS = 100;
	static final int LOCATION_DELAY_MS = 200;
	/**
	 * Used by the widget request intent to refresh widgets a while after the first tick, giving
	 * the first measurements time to arrive.
	 */
	static final int WIDGET_FIRST_DELAY_MS = 5 * 1000; // 5 seconds

	/**
	 * Timing of active localization: requests every 10 s with at most 5 s between updates;
	 * setLocationMode posts MSG_GPS_SATISFIED after 1.5 times KICK_DELAY_MS plus 1 s,
	 * MSG_GPS_WARNING after 40 s and MSG_GIVEUP_LOCALIZATION after 60 s.
	 */
	static final int KICK_FASTEST_MS = 5 * 1000; //5 seconds;
	static final int KICK_DELAY_MS = 10 * 1000; //10 seconds;
	static final int KICK_DELAY_COARSE_MS = 40 * 1000; //40 seconds;
	static final int KICK_DELAY_GIVEUP_MS = 60 * 1000; //60 seconds;

	/**
	 * Passive offline request: updates every 40 minutes at most, and no more often than every 20
	 * minutes.
	 */
	static final int LOCATION_OFFLINE_KICK_MS = 20 * 60 * 1000;
	static final int LOCATION_OFFLINE_MAX_DELAY_MS = 40 * 60 * 1000;

	/**
	 * Partial wake lock held while the mode is active; acquireWakeLock takes it only if it is not
	 * held, and goToSleep and onDestroy release it.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Listeners are held weakly, so a UI that never calls removeListener is not kept alive;
	 * cleared references are pruned in notifyListeners.
	 */
	private ArrayList<WeakReference<UpdateListener>> listeners = new ArrayList<WeakReference<UpdateListener>>();
	/**
	 * Mirrors the manifest receiver's enabled state; onCreate reads it from PackageManager, so
	 * setConnectivityReceiverEnabled calls PackageManager only when the wanted state differs.
	 */
	private boolean connectivityReceiverEnabled;
	private boolean isForeground;
	/**
	 * Set when startForeground could not run; cleared by a successful startForegroundMode or by
	 * stopForegroundMode.
	 */
	private boolean foregroundFailed;

	public static boolean isServiceForeground() {
		BarometerService service = (BarometerService.instance != null) ? BarometerService.instance.get() : null;
		return (service != null) && service.isForeground;
	}

	/**
	 * Only records that a configuration change happened; markBound and onCreate reset the flag.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		configurationChanged = true;
	}

	/**
	 * Any existing widget id counts, so placing one widget is enough to enable the widget sampling
	 * paths in computeNeeds and scheduleNextUpdate.
	 */
	private void updateWidgets() {
		ComponentName componentName = new ComponentName(getApplicationContext(), BarometerWidget.class);
		int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(componentName);
		serviceStatus.setAnyWidget(ids.length != 0);
	}

	private long createdAt = 0;
	/**
	 * Set only at the end of a successful onCreate and cleared at the start of onDestroy;
	 * handleMessage, the location callback and onStartCommand ignore work while it is false.
	 */
	private boolean created = false;
	/**
	 * When the app instance is missing, onCreate sets this and bails out; onStartCommand then
	 * returns immediately and onDestroy skips all cleanup.
	 */
	private boolean creationFailed = false;
	private boolean missingPermissions = false;

	@Override
	public void onCreate() {

		try {
			// Elapsed time since this moment feeds the stage timings below and the alive-time logs
			// in handleMessage and onDestroy.
			createdAt = SystemClock.elapsedRealtime();

			if (ARLabsApp.getInstance() == null) {
				Log.d(TAG, "onCreate with BarometerApp null");

				creationFailed = true;
				// startForeground is still called with a simple notification before stopping, and
				// the failure is counted so the next successful onCreate reports it through
				// checkCrashCount.
				startForeground(1, NotificationCenter.buildNotification(this, NotificationCenter.NotificationType.SIMPLE));
				stopSelf();
				incrementFailCount();
				return;
			}

			long t_prefs;
			long t_settings;
			long t_status;
			long t_permissions;
			long t_services;
			long t_widgets;
			long t_mode;

			FirebaseCrashlytics.getInstance().log("BarometerService:onCreate()");

			creationFailed = false;

			// Reports how many earlier creations failed and resets the counter to 0.
			checkCrashCount();

			Log.d(TAG, "onCreate");

			ARLabsApp.getInstance().clearTempCache();

			// Both receivers are enabled for the service's lifetime and disabled again in
			// onDestroy.
			setLocaleReceiverEnabled(true);
			setTimeReceiverEnabled(true);

			//Init Prefs
			t_prefs = SystemClock.elapsedRealtime() - createdAt;

			UnitSettings.reloadUnits();

			mBinder = new LocalBinder();

			// The handler must exist before anything below can post to it; updateMode and
			// createLocationRequests can both lead to handler use.
			handler = new WeakCallbackHandler(this);

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

			isForeground = false;
			foregroundFailed = false;

			// Watchdog and failure flags start clean for each new service instance, because a
			// restarted process may reuse the object fields' defaults only once.
			lastTickTime = 0;
			tickCount = 0;
			repeatedTicksWarned = false;
			watchdogTripped = false;
			crashlyticsLogging = false;
			locationFailed = false;

			// initStatus must run before updateLocationStatus(this), which casts this service and
			// reads serviceStatus.mode.
			initStatus();

			t_status = SystemClock.elapsedRealtime() - createdAt;

			// Every need starts Off; the first tick after creation recomputes all of them in
			// computeNeeds.
			Status fakeStatus = Status.getInstance();
			fakeStatus.mPressureNeed = MeasureNeed.Off;
			fakeStatus.mLocationNeed = MeasureNeed.Off;
			fakeStatus.mWebElevationNeed = MeasureNeed.Off;
			fakeStatus.mAirportUpdateNeed = MeasureNeed.Off;
			fakeStatus.mGpsElevationNeed = MeasureNeed.Off;
			fakeStatus.mLocationNameNeed = MeasureNeed.Off;

			updateLocationStatus(this);
			t_permissions = SystemClock.elapsedRealtime() - createdAt;

			// readSettings also registers this service with EventNotifier; onDestroy removes it
			// again.
			readSettings();

			// updateMode at the end of this method calls notificationCenter, so it must be
			// constructed before then.
			notificationCenter = new NotificationCenter(this);

			missingPermissions = false;
			configurationChanged = false;
			t_settings = SystemClock.elapsedRealtime() - createdAt;

			gpsAltimeter = new GpsAltimeter();
			gpsAltimeter.setCallback(this);

			barometer = new PressureSensor();
			barometer.setListener(this);

			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmTime = -1;

			elevationService = new ElevationWebService();
			// The float arguments here and on the airport and location-name services are minimum
			// distances passed to those services, while searchLocationName applies its own check
			// of 500 against Location.distanceTo.
			elevationService.setMinDistance(10.0f);
			elevationService.setListener(this);

			airportService = new AirportSearch();
			airportService.setMinMoveDistance(500.0f);
			airportService.setListener(this);

			t_services = SystemClock.elapsedRealtime() - createdAt;

			PressureStats.getInstance(); //Load Pressure stats


			locationNameService = new ReverseGeocodeHelper();
			locationNameService.setMinDistance(500.0f);
			locationNameService.setListener(this);

			ComponentName componentName = new ComponentName(this, ConnectivityReceiver.class);
			PackageManager packageManager = getPackageManager();
			// Captures the receiver's current manifest state, so the first
			// setConnectivityReceiverEnabled call compares against reality rather than a default.
			connectivityReceiverEnabled = (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);


			// updateWidgets sets anyWidget, which updateMode reads on the next step to choose
			// between Sampling_Waiting and Idle.
			updateWidgets();

			t_widgets = SystemClock.elapsedRealtime() - createdAt;

			// A persisted active mode from an earlier process is lowered to Sampling_Waiting or
			// Idle, so the first setMode call from dispatchNeeds sees a fresh transition into
			// measuring and acquires the wake lock and foreground state anew.
			updateMode();

			t_mode = SystemClock.elapsedRealtime() - createdAt;

			// createLocationRequests ends with applyLocationRequests, which re-registers whatever
			// location mode was persisted, so a passive offline request carries across process
			// restarts.
			createLocationRequests();

			// The instance is published only after all fields are set, so the static helpers
			// cannot see a half-built service.
			instance = new WeakReference<BarometerService>(BarometerService.this);

			created = true;

			serviceStatus.markInitialized();

			// Timings are logged only when onCreate took more than 3000 ms, and crash breadcrumbs
			// stay on afterwards to follow the slow start.
			if (t_mode > 3*1000) {
				String crashlyticsInfo = String.format("BarometerService:onCreate() took %d ms [intermediate are %d, %d, %d, %d, %d, %d ]",
						t_mode, t_prefs, t_status, t_permissions, t_settings, t_services, t_widgets);
				FirebaseCrashlytics.getInstance().log(crashlyticsInfo);
				crashlyticsLogging = true;
			}
		}
		catch (Exception e) {
			// The exception is reported with the current crash keys and then rethrown, so the
			// system still sees the failure.
			reportException(e);
			e.printStackTrace();
			throw  e;
		}
	}

	/**
	 * commit() writes synchronously, so the count is stored before stopSelf runs; any exception
	 * while writing is swallowed because this runs in an already failing path.
	 */
	private void incrementFailCount() {
		try {
			SharedPreferences salvataggio = getSharedPreferences("ARLabsApp", Context.MODE_PRIVATE);
			int count = salvataggio.getInt("AppFail_Count", 0);

			SharedPreferences.Editor editor = salvataggio.edit();

			++count;

			editor.putInt("AppFail_Count", count);

			editor.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * The counter is reported with its value and then zeroed, so each failure is reported once, by
	 * the next successful creation.
	 */
	private void checkCrashCount() {
		try {
			SharedPreferences salvataggio = getSharedPreferences("ARLabsApp", Context.MODE_PRIVATE);
			int count = salvataggio.getInt("AppFail_Count", 0);

			if (count > 0) {
				ARLabsApp.getInstance().logFailureWithValue(ANALYTICS_CATEGORY, "AppFail", count);

				SharedPreferences.Editor editor = salvataggio.edit();
				editor.putInt("AppFail_Count", 0);
				editor.apply();
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Status.getInstance() is called first so the shared Status exists before ServiceStatus is
	 * loaded from the preferences.
	 */
	private final void initStatus() {
		Status.getInstance();
		serviceStatus = new ServiceStatus();
		serviceStatus.load();
	}

	/**
	 * debugLogging and verboseLogging are cached here and refreshed only by onEvent on
	 * Settings_Reload.
	 */
	private final void readSettings() {
		Settings settings = Settings.getInstance();

		EventNotifier.getInstance().addListener(this);
		debugLogging = settings.getLogLevel().isMediumOrAbove();
		verboseLogging = settings.getLogLevel().isHigh();

		if (debugLogging) {
			ARLabsApp.getInstance().rotateLogcat();
		}
	}

	/**
	 * DONT_KILL_APP keeps the running process alive while the manifest receiver is enabled or
	 * disabled.
	 */
	private void setLocaleReceiverEnabled(boolean enabled) {
		ComponentName componentName = new ComponentName(this, LocaleChangeReceiver.class);
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(componentName,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	private void setTimeReceiverEnabled(boolean enabled) {
		ComponentName componentName = new ComponentName(this, TimeChangeReceiver.class);
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(componentName,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Builds the active request (10 s interval, at most 10 s batching delay, 5 s minimum interval,
	 * priority set later) and the passive offline request (40 minute interval and batching delay,
	 * 20 minute minimum interval). The broadcast PendingIntent is mutable because the fused
	 * provider adds the location to it before delivery.
	 */
	private void createLocationRequests() {
		LocationRequest.Builder gpsRequestBuilder = new LocationRequest.Builder(KICK_DELAY_MS);
		gpsRequestBuilder.setMaxUpdateDelayMillis(KICK_DELAY_MS);
		gpsRequestBuilder.setMinUpdateIntervalMillis(KICK_FASTEST_MS);
		gpsLocationRequest = gpsRequestBuilder.build();

		LocationRequest.Builder offlineRequestBuilder = new LocationRequest.Builder(Priority.PRIORITY_PASSIVE, LOCATION_OFFLINE_MAX_DELAY_MS);
		offlineRequestBuilder.setMaxUpdateDelayMillis(LOCATION_OFFLINE_MAX_DELAY_MS);
		offlineRequestBuilder.setMinUpdateIntervalMillis(LOCATION_OFFLINE_KICK_MS);
		lowPowerLocationRequest = offlineRequestBuilder.build();

		// Offline location updates are delivered by broadcast to LocationReceiver
		Intent intent = new Intent(this, LocationReceiver.class);
		intent.setAction("intent_location");
		locationPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		applyLocationRequests();
	}

	/**
	 * Registers updates for the current serviceStatus.locationMode without removing earlier ones,
	 * so callers change modes through setLocationMode, which stops the old mode first. A
	 * SecurityException, such as revoked permission, marks locationFailed and refreshes the
	 * location status.
	 */
	private final void applyLocationRequests() {
		try {
			if (fusedLocationClient != null) {
				if (locationFailed) {
					BatteryUtils.log(Log.WARN, TAG, "applyLocationMode( " + serviceStatus.locationMode.toString() + " )");
				}

				if (serviceStatus.locationMode == LocationMode.Off) {
					return;
				}

				if (serviceStatus.locationMode == LocationMode.NoPower_Offline) {
					fusedLocationClient.requestLocationUpdates(lowPowerLocationRequest, locationPendingIntent);
					return;
				}

				// Starting the builder from the previous request keeps its intervals, and only the
				// priority is replaced for NoPower, LowPower and GpsActive.
				LocationRequest.Builder lrBuilder = new LocationRequest.Builder(gpsLocationRequest);
				switch (serviceStatus.locationMode) {
					case NoPower :
						lrBuilder.setPriority(Priority.PRIORITY_PASSIVE);
						break;

					case LowPower :
						lrBuilder.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY);
						break;

					case GpsActive :
						lrBuilder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
						break;
				}

				gpsLocationRequest = lrBuilder.build();
				fusedLocationClient.requestLocationUpdates(gpsLocationRequest, locationCallback, Looper.getMainLooper());
			}
			else {
				locationFailed = true;
				BatteryUtils.log(Log.ERROR, TAG, "applyLocationMode() with mFusedLocationClient == null, LocationMode=" + serviceStatus.locationMode.toString());
			}
		}
		catch (SecurityException e) {
			locationFailed = true;
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			updateLocationStatus(this);
		}
	}

	/**
	 * Removal is keyed on the mode currently stored, which is why setLocationMode calls this
	 * before it assigns the new mode; Off has nothing to remove.
	 */
	private final void stopLocationUpdates() {
		if (fusedLocationClient != null) {

			if (locationFailed) {
				BatteryUtils.log(Log.WARN, TAG, "stopAnyLocation() LocationMOde=" + serviceStatus.locationMode.toString());
			}

			if (serviceStatus.locationMode == LocationMode.NoPower_Offline) {
				fusedLocationClient.removeLocationUpdates(locationPendingIntent);
			}
			else if (serviceStatus.locationMode != LocationMode.Off) {
				fusedLocationClient.removeLocationUpdates(locationCallback);
			}
		}
		else {
			locationFailed = true;
			BatteryUtils.log(Log.ERROR, TAG, "stopAnyLocation() with mFusedLocationClient == null, LocationMode=" + serviceStatus.locationMode.toString());
		}
	}

	/**
	 * Returns an epoch-millisecond time 57 minutes past an hour: it takes the last airport reading
	 * plus the widget period, moves 25 minutes earlier, floors to the hour, then adds 57 minutes.
	 * For example, a reading at 10:10 with a 60-minute period gives 11:10, then 10:45, then 10:00,
	 * and finally 10:57. The floor works on epoch milliseconds, so it uses UTC hour boundaries.
	 */
	private long nextAirportUpdateTime() {
		long interval = Settings.getInstance().getWidgetSamplingPeriod() * 60 * 1000;
		long first_at = Status.getInstance().getAirportReadingTime();
		long first_half_hour = 0;
		first_half_hour = first_at + interval - 25 * 60 * 1000; //25 min minutes earlier
		first_half_hour /= (60 * 60 * 1000); //hour in millis
		first_half_hour *= (60 * 60 * 1000);
		first_half_hour += 57*60*1000; //57 minutes after

		return first_half_hour;
	}

	/**
	 * forceLocation is cleared on every delivered location, even one Status rejects. Only an
	 * accepted location is stored and may recompute elevation, and the return value decides
	 * whether handleMessage or onStartCommand posts a tick.
	 */
	private boolean updateLocation(Location location) {
		Status status = Status.getInstance();
		boolean changedPosition = false;

		forceLocation = false;
		changedPosition = status.shouldUpdateLocation(location, true);

		if (changedPosition) {
			//Recenter position
			if (verboseLogging) {
				Log.d(TAG, "updateLocation: " + location.toString());
			}

			if (crashlyticsLogging) {
				FirebaseCrashlytics.getInstance().log("updateLocation: " + location.toString());
			}

			status.updateLocation(location);

			// An elevation that is not Inaccurate is applied at once, so sea-level pressure
			// follows the new position without waiting for the web service.
			if (status.tryUpdateWebElevation()) {
				if (status.mWebElevationGoodness != Status.Goodness.Inaccurate)
					updateElevation();
			}
		}
		return changedPosition;
	}

	/**
	 * Recomputes the current altitude and from it the sea-level pressure. The temperature form is
	 * used only when mPressureTemperature is a number above 100, and pressure goodness is capped
	 * at Approximated without that temperature. An Invalid altitude leaves sea-level pressure as
	 * NaN, which computeNeeds reads as missing.
	 */
	private void updateElevation() {
		Status status = Status.getInstance();
		status.updateCurrentAltitude();

		if (status.mAltitudeGoodness != Status.Goodness.Invalid) {
			boolean has_temperature = !Float.isNaN(status.mPressureTemperature) && (status.mPressureTemperature > 100);
			if (has_temperature) {
				status.mSeaLevelPressure = PressureSensor.seaLevelPressureAt(status.mCorrectedPressure, status.mCurrentAltitude, status.mPressureTemperature);
			}
			else {
				status.mSeaLevelPressure = PressureSensor.seaLevelPressure(status.mCorrectedPressure, status.mCurrentAltitude);
			}

			status.mPressureGoodness = Status.Goodness.min(status.mAltitudeGoodness,
					has_temperature ? Status.Goodness.Accurate : Status.Goodness.Approximated);

			// A stats sample is added only when a sea-level value was produced.
			PressureStats.getInstance().addSample();
		}
		else {
			status.mSeaLevelPressure = Float.NaN;
		}
	}

	/**
	 * Pushes data to every widget and uses the returned flag to keep anyWidget current, writing it
	 * only if it changed.
	 */
	private final void refreshWidgets() {
		boolean anyWidget = BarometerWidget.updateAllWidgets(this);
		serviceStatus.setAnyWidget(anyWidget);
	}

	/**
	 * One-shot flags set by the force methods: each is cleared when its request is serviced, and
	 * computeNeeds clears the UI ones once no client is bound.
	 */
	private boolean forceLocationName = false;
	private boolean forceLocation = false;
	private boolean forceAirport = false;
	private boolean forceElevation = false;

	/**
	 * True from bind until MSG_UNBOUND is handled or checkUnbindTimeout gives up; while true,
	 * dispatchNeeds keeps the mode Continuous.
	 */
	private boolean clientBound = false;
	private boolean configurationChanged = false;
	/**
	 * Wall-clock deadline set by onUnbind, 1 s after MSG_UNBOUND should fire; 0 means no unbind is
	 * pending.
	 */
	private long unbindDeadline = 0;
	/**
	 * Set when the listener list becomes empty through removal or pruning; checkUnbindTimeout
	 * treats an empty list as an unbind.
	 */
	private boolean listenersEmpty = false;
	/**
	 * Elapsed-realtime time when locating last started, the reference for pendingLocation in
	 * computeNeeds and for the timers in setLocationMode.
	 */
	private long lastLocationModeChange = 0;
	private boolean debugLogging = false;
	private boolean verboseLogging = false;

	/**
	 * Many callers may request a tick in a row; the MSG_TICK case removes queued ticks before
	 * running, so a burst of requests ends in one onTick.
	 */
	private final void requestTick() {
		handler.sendEmptyMessage(MSG_TICK);
	}

	/**
	 * Takes the smallest of the delays until offline sampling, widget sampling and airport refresh
	 * are due, each no earlier than its failure block time, and starts from 24 hours, which means
	 * nothing is due. For example, with a 30-minute offline period, pressure 10 minutes old and a
	 * 15-minute widget period, the result is min(20, 5) = 5 minutes.
	 */
	private void scheduleNextUpdate() {
		Status status = Status.getInstance();
		Settings settings = Settings.getInstance();
		long remainingMillis = 24*60*60*1000;

        if ( settings.isSensorOfflineEnabled() ) {
            long delay = settings.getOfflineSamplingPeriod()*60*1000 - status.getPressureAge();
			// A failing barometer pushes the wake-up out to its block time, so a failing sensor is
			// not retried at the sampling rate.
			delay = Math.max(delay, status.mFails.mBarometerFail.getBlockTime());

            remainingMillis = delay;
        }

		if ((serviceStatus.anyWidget) && settings.isWidgetPeriodValid() ) {
			long widget_sampling = settings.getWidgetSamplingPeriod() * 60 * 1000;
			if ( settings.isWidgetSensorEnabled() ) {
				long delay = widget_sampling - status.getPressureAge();
				delay = Math.max(delay, status.mFails.mBarometerFail.getBlockTime());
				remainingMillis = Math.min(remainingMillis, delay);
			}
			if ( settings.isWidgetAirportEnabled() ) {
				long delay = nextAirportUpdateTime() - System.currentTimeMillis();
				delay = Math.max(delay, status.mFails.mWebAirportFail.getBlockTime());

				remainingMillis = Math.min(remainingMillis, delay);
			}
		}

		// The 5 s floor keeps a delay that is already past due from turning into a zero-delay
		// timer loop.
		remainingMillis = Math.max(5*1000, remainingMillis);

		// While measuring, the process stays awake, so an in-process timer posts MSG_TIMER and an
		// alarm serves as backup. Otherwise both a job and an alarm are set, and a 24-hour value
		// cancels both.
		if (serviceStatus.mode.isMeasuring()) {
			handler.removeMessages(MSG_TIMER);
			if (remainingMillis < DateUtils.DAY_IN_MILLIS) {
				handler.sendEmptyMessageDelayed(MSG_TIMER, remainingMillis);

				if (verboseLogging) {
					if (remainingMillis < DateUtils.MINUTE_IN_MILLIS) {
						Log.d(TAG, String.format("updateTimer in %d sec", remainingMillis/DateUtils.SECOND_IN_MILLIS));
					}
					else {
						Log.d(TAG, "updateTimer at " + UnitSettings.Formatters.formatTimeOfDay(System.currentTimeMillis() + remainingMillis));
					}
				}
			}
			scheduleAlarm(remainingMillis);
		}
		else {
			scheduleJob(remainingMillis);
			scheduleAlarm(remainingMillis);
		}
	}

	/**
	 * Derives every MeasureNeed in Status from settings, binding state and the age and accuracy of
	 * the current data; each need is Needed, Improvable, Ok or Off. dispatchNeeds acts on these
	 * values right after, so the order of the blocks matters: the location need reads the pressure
	 * and airport needs computed above it.
	 */
	private void computeNeeds() {
		Status status = Status.getInstance();
		Settings settings = Settings.getInstance();
		long now = 0;

		// Expired values are dropped first, so every age computed below refers to data that is
		// still valid.
		status.expireOldValues();

		long pressureAge = status.getPressureAge();
		boolean has_Barometer = status.hasBarometer();
		boolean useBarometerCorrection = settings.isSensorCorrected();

		//CHECK IF NEED BAROMETER
		boolean isSamplingPressure = serviceStatus.anyWidget && has_Barometer && settings.isWidgetSensorEnabled();


		//CHECK IF NEED AIRPORT
		boolean isSamplingAirport = serviceStatus.anyWidget && settings.isWidgetAirportEnabled();

		boolean hasSensorEnabled = has_Barometer && settings.isSensorEnabled();
		boolean needsSensor = hasSensorEnabled || isSamplingPressure;
		boolean needsBackgroundLocation = (has_Barometer && settings.isSensorOfflineEnabled()) || (isSamplingPressure && settings.isWidgetPeriodValid());
		boolean needsAirportRefresh = isSamplingAirport && settings.isWidgetPeriodValid();

		// Sampling period in minutes: the offline period, else 180, and the widget period when it
		// is shorter. For example, with offline off and a 30-minute widget period, the interval is
		// 1,800,000 ms.
		long sampling_period = settings.isSensorOfflineEnabled() ? settings.getOfflineSamplingPeriod() : 180;
		if (isSamplingPressure && settings.isWidgetPeriodValid()) {
			sampling_period = Math.min(sampling_period, settings.getWidgetSamplingPeriod());
		}
		long sampling_interval = sampling_period * 60 * 1000;

		// Without a widget refresh this stays at 60 minutes.
		long airport_period = 1 * 60;
		if (needsAirportRefresh) {
			airport_period = settings.getWidgetSamplingPeriod();
		}

		// Continuous means a bound client with the sensor enabled, or widget pressure sampling.
		boolean isInContinuousMode = (clientBound && hasSensorEnabled) || isSamplingPressure;

		// The UI force flags lapse once no client is bound; forceElevation is handled separately
		// below through needsSensor.
		if (!clientBound) {
			forceLocationName = false;
			forceLocation = false;
			forceAirport = false;
		}

		now = SystemClock.elapsedRealtime();

		long locationAge = status.getLastLocationAge();
		boolean hasRecentLocation = locationAge < 30 * 1000;
		// With no location the accuracy defaults to 1,000,000, so the position is never accurate
		// and always needs an accurate one.
		float lastLocationAccuracy = status.lastLocation != null ? status.lastLocation.getAccuracy() : 1000000.0f;
		boolean hasAccurateLocation = hasRecentLocation && (lastLocationAccuracy <= 50);
		boolean needsAccurateLocation = (lastLocationAccuracy > 100);
		// True exactly when mAltitudeGoodness is Accurate; it allows a background refresh as soon
		// as the sampling age is good.
		boolean hasNotCalibratedBarometer = (status.mAltitudeGoodness == Status.Goodness.Accurate);
		boolean hasLowAccuracyElevation = status.mAltitudeGoodness.isApproximatedOrBetter();
		boolean hasApproximateElevation = (status.mAltitudeGoodness == Status.Goodness.Approximated);
		// Locating counts as settled 15 s after it started; before that, a recent but inaccurate
		// position is treated as still pending.
		boolean locationModeChangedOld = (now - lastLocationModeChange) >= 15 * 1000;
		boolean pendingLocation = serviceStatus.locationMode.isLocating() && hasRecentLocation && !hasAccurateLocation && !locationModeChangedOld;
		boolean needsLocalization = serviceStatus.locationMode.isLocating() && !hasRecentLocation;

		boolean hasSeaLevelPressure = !Float.isNaN(status.mSeaLevelPressure);
		boolean hasRecentPressure = pressureAge < 30 * 1000;
		// With a 30-minute interval, GoodAge needs pressure older than 450,000 ms (7.5 minutes)
		// and LowAge older than 1,500,000 ms (25 minutes); neither holds while the reading is
		// under 30 s old.
		boolean hasSamplingGoodAge = !hasRecentPressure && (pressureAge > (sampling_interval / 4));
		boolean hasSamplingLowAge = hasSamplingGoodAge && (pressureAge > (sampling_interval - 5 * 60 * 1000));

		// ======== SAMPLE BAROMETER ========
		if (needsSensor) {
			// A bound client always allows a refresh; in the background a refresh happens only
			// when sampling is due, meaning LowAge, or GoodAge with Accurate altitude; a failing
			// barometer blocks both cases.
			boolean mayRefreshSensor = clientBound || (needsBackgroundLocation && (hasSamplingLowAge || (hasNotCalibratedBarometer && hasSamplingGoodAge)));
			mayRefreshSensor = mayRefreshSensor && !status.mFails.mBarometerFail.isFailing();

			// This reads the mPressureNeed left by the previous tick, so improvement continues
			// only from a state that was already improvable, and only with correction enabled.
			boolean isImprovingPressure = useBarometerCorrection && status.mPressureNeed.isImprovable();
			boolean mayImprovePressure = hasRecentPressure && (pendingLocation || needsLocalization) && (!hasSeaLevelPressure || hasApproximateElevation);
			mayImprovePressure = mayImprovePressure && isImprovingPressure;

			// Needed outranks Improvable, which outranks Ok.
			status.mPressureNeed = mayRefreshSensor ? MeasureNeed.Needed : (mayImprovePressure ? MeasureNeed.Improvable : MeasureNeed.Ok);
		}
		else {
			status.mPressureNeed = MeasureNeed.Off;
		}

		//CHECK IF NEED LOCATION
		forceElevation = forceElevation && needsSensor;

		// GPS elevation is wanted while pressure can still be improved and the altitude is not yet
		// Approximated or better.
		boolean isImprovingNeverApproximated = useBarometerCorrection && status.mPressureNeed.isImprovable() && !hasLowAccuracyElevation;
		boolean wantsGpsElevation = isImprovingNeverApproximated;

		boolean isImprovingLoc = useBarometerCorrection && status.mPressureNeed.isImprovable() && hasApproximateElevation && pendingLocation;
		boolean wantsWebElevation = isImprovingLoc;

		boolean webElevFailed = status.mFails.mWebElevationFail.isFailing();
		// The web service is needed for the GPS-elevation case only with a recent location of
		// accuracy 100 or better and no current web failure, or when forced. A web elevation that
		// is present but not Accurate makes it Improvable while the location is still pending.
		boolean needsWebService = ((wantsGpsElevation && hasRecentLocation
				&& !needsAccurateLocation && !webElevFailed) || forceElevation);
		boolean wantsWebService = (status.mWebElevation != null) && (status.mWebElevationGoodness != Status.Goodness.Accurate)
				&& wantsWebElevation && !webElevFailed;
		status.mWebElevationNeed = needsWebService ? MeasureNeed.Needed : (wantsWebService ? MeasureNeed.Improvable : MeasureNeed.Ok);

		boolean needsGpsElevation = (wantsGpsElevation && !status.mFails.mGpsElevationFail.isFailing());
		status.mGpsElevationNeed = needsGpsElevation ? MeasureNeed.Needed : MeasureNeed.Ok;

		//CHECK IF AIRPORT IS NEEDED
		boolean airportTimerExpired = needsAirportRefresh && (nextAirportUpdateTime() < System.currentTimeMillis());
		boolean needsAirport = (settings.isAirportEnabled() || (isInContinuousMode && useBarometerCorrection));
		// Priority chain: a forced request wins, then an expired widget timer (suppressed while
		// the airport service is failing), then the status's own judgment when bound or refreshing
		// widgets, and Off otherwise.
		if (forceAirport && needsAirport) {
			status.mAirportUpdateNeed = MeasureNeed.Needed;
		}
		else if (airportTimerExpired) {
			status.mAirportUpdateNeed = status.mFails.mWebAirportFail.isFailing() ? MeasureNeed.Ok : MeasureNeed.Needed;
		}
		else if (needsAirport || needsAirportRefresh) {
			status.mAirportUpdateNeed = (clientBound || needsAirportRefresh) ?
					status.getAirportMeasureNeed(clientBound) : MeasureNeed.Ok;
		}
		else {
			status.mAirportUpdateNeed = MeasureNeed.Off;
		}

		//CHECK IF NEED LOCATION NAME
		status.mLocationNameNeed = clientBound ? (forceLocationName ? MeasureNeed.Needed : status.getLocationNameNeed()) : MeasureNeed.Off;

		// Location is needed to improve GPS elevation until the position is accurate, or for a
		// useful airport update until it is recent with accuracy 100 or better; a localization
		// failure blocks both, but forceLocation overrides.
		boolean hasGoodLocation = hasRecentLocation && !needsAccurateLocation;
		boolean isLocationImproving = ((wantsGpsElevation && !hasAccurateLocation) || (status.mAirportUpdateNeed.isUseful() && !hasGoodLocation));
		boolean needsLocation = ((isLocationImproving && !status.mFails.mLocalizationFail.isFailing()) || forceLocation);
		boolean wantsLocation = !needsLocation && !status.mFails.mLocalizationFail.isFailing() && isImprovingLoc;
		status.mLocationNeed = needsLocation ? MeasureNeed.Needed : (wantsLocation ? MeasureNeed.Improvable : MeasureNeed.Ok);
	}

	/**
	 * Without a location nothing is sent, but forceAirport is still cleared, so a forced update
	 * with no position is dropped rather than retried.
	 */
	private void updateAirport() {
		Status status = Status.getInstance();
		if (status.lastLocation != null) {
			airportService.onLocationUpdate(status.lastLocation);
			status.mAirportSearch = airportService.isBusy();
		}

		forceAirport = false;
	}

	private final void searchLocationName() {
		Status status = Status.getInstance();
		if (status.lastLocation != null) {
			// With no earlier name location the distance is 1,000,000, so the first search always
			// passes the 500 threshold.
			float distance = (status.locationNameLocation != null) ? status.locationNameLocation.distanceTo(status.lastLocation) : 1000000.0f;
			if (clientBound && (forceLocationName || distance >= 500)) {
				if (NetworkUtils.isNetworkConnected()) {
					status.mLocationNameSearch = locationNameService.updateLocation(status.lastLocation);
				}
				// The force flag is cleared whether or not the network allowed a search, so an
				// offline forced request is not repeated.
				forceLocationName = false;
			}
		}
	}

	/**
	 * Starts a web elevation lookup for the last location and returns false when there is none or
	 * when it has the same timestamp as the previous request. Only a system request on a connected
	 * network, with an improvable need and a position at least 10 away from the previous one, may
	 * download; all others read the cache only.
	 */
	private boolean startElevationSearch(boolean systemRequest) {
		Status status = Status.getInstance();

		if (status.lastLocation == null) {
			return false;
		}

		forceElevation = false;

		// When the service has made no request yet, the location of the stored web elevation
		// serves as the previous request.
		Location lastRequest = elevationService.getLastLocation();
		if ((lastRequest == null) && (status.mWebElevation != null)) {
			lastRequest = status.mWebElevation.location;
		}

		boolean closeRequest = (lastRequest != null) && (lastRequest.distanceTo(status.lastLocation) < 10.f);
		boolean sameRequest = (lastRequest != null) && (status.lastLocation.getTime() == lastRequest.getTime());

		if (sameRequest) {
			//Duplicate location
			return false;
		}

		FetchOptions fetchOptions = FetchOptions.CACHE;
		if (NetworkUtils.isNetworkConnected() && status.mWebElevationNeed.isImprovable() && !closeRequest && systemRequest) {
			fetchOptions = FetchOptions.CACHE_DOWNLOAD_PRIORITY_RETRY;
		}

		if (verboseLogging) {
			Log.d(TAG, "startElevationSearch() for " + status.lastLocation.toString());
		}

		if (crashlyticsLogging) {
			FirebaseCrashlytics.getInstance().log("startElevationSearch() for " + status.lastLocation.toString());
		}

		elevationService.requestElevation(status.lastLocation, fetchOptions);

		status.mWebElevationSearch = elevationService.isQuerying();

		// Listeners are notified after a short delay, so they can show the query state set on the
		// previous step.
		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, LOCATION_DELAY_MS);

		return true;
	}

	/**
	 * Turns the needs from computeNeeds into actions. It queues elevation, airport and
	 * location-name messages, picks the Mode, starts or stops the barometer and toggles the
	 * connectivity receiver. scheduleNextUpdate runs after setMode because it reads the new mode,
	 * and updateLocationMode runs last because it reads isActive to choose between passive and
	 * offline location.
	 */
	private final void dispatchNeeds() {
		Status status = Status.getInstance();
		Settings settings = Settings.getInstance();
		boolean hasRecentLocation = (status.getLastLocationAge() < 30 * 1000);
		float lastLocationAccuracy = status.lastLocation != null ? status.lastLocation.getAccuracy() : 1000000.0f;
		boolean hasAccurateLocation = hasRecentLocation && (lastLocationAccuracy <= 50);
		boolean needsAccurateLocation = (lastLocationAccuracy > 100);

		// A bound client counts as searching, so the mode stays Continuous.
		boolean isSearching = clientBound;

		if (status.mWebElevationNeed.isUseful()) {
			// The immediate request may download only when an accurate position exists; an online
			// retry follows after 5 s unless one is already queued.
			requestElevationUpdate(hasAccurateLocation);
			isSearching = true;
			if (!handler.hasMessages(MSG_UPDATE_ELEVATION_TRYONLINE)) {
				sendElevationMessage(true, 5000);
			}
		}

		if (status.mAirportUpdateNeed.isUseful()) {
			boolean hasInstantLocation = hasRecentLocation && !needsAccurateLocation;
			// With a recent position of accuracy 100 or better the lookup runs now; otherwise it
			// is delayed 5 s to give localization time, and a delayed copy already queued is not
			// replaced.
			if (hasInstantLocation) {
				handler.sendEmptyMessage(MSG_UPDATE_AIRPORT);
				isSearching = true;
			}
			else if (!handler.hasMessages(MSG_UPDATE_AIRPORT)) {
				handler.sendEmptyMessageDelayed(MSG_UPDATE_AIRPORT, 5000);
			}
		}

		if (status.mLocationNameNeed.isUseful()) {
			boolean hasInstantLocation = hasRecentLocation && !needsAccurateLocation;
			if (hasInstantLocation) {
				handler.sendEmptyMessage(MSG_UPDATE_LOCATIONNAME);
				isSearching = true;
			}
			else if (!handler.hasMessages(MSG_UPDATE_LOCATIONNAME)) {
				handler.sendEmptyMessageDelayed(MSG_UPDATE_LOCATIONNAME, 5000);
			}
		}

		boolean isLocationAvailable = status.mLocalizationStatus.hasGps();
		boolean isLocationEnabled = status.mLocalizationStatus.isEnabled();
		// Location is needed when it is improvable and a GPS provider exists, or when GPS
		// elevation is needed and location is enabled at all.
		boolean needsLocation = (status.mLocationNeed.isImprovable() && isLocationAvailable)
				|| (status.mGpsElevationNeed.isNeeded() && isLocationEnabled);

		//Update service states
		status.mWebElevationSearch = elevationService.isQuerying();

		isSearching = isSearching || status.mPressureNeed.isImprovable() || needsLocation || status.mAirportSearch || status.mWebElevationSearch;
		if ( clientBound ) {
			setMode(Mode.Continuous);
		}
		else if ( isSearching ) {
			setMode(Mode.Sampling_Active);
		}
		else {
			// Without work, the service waits for the next sample only if offline sampling or
			// widget sampling can wake it; otherwise it goes Idle.
			boolean canWakeUp = settings.isSensorOfflineEnabled() || (serviceStatus.anyWidget && settings.isWidgetPeriodValid());
			setMode(canWakeUp ? Mode.Sampling_Waiting : Mode.Idle);
		}

		if (isSearching && status.mPressureNeed.isUseful()) {
			barometer.startSampling();
		}
		else {
			barometer.stopSampling();
		}

		// The connectivity receiver is enabled only when the service is not Idle, some failure is
		// recorded and the network is down, so a returning network retries the failed work.
		boolean isConnectivityNeeded = ((serviceStatus.mode != Mode.Idle) && status.mFails.hasAnyFailure() && !NetworkUtils.isNetworkConnected());
		setConnectivityReceiverEnabled(isConnectivityNeeded);

		scheduleNextUpdate();
		updateLocationMode(needsLocation);
	}

	/**
	 * The watchdog and unbind checks run first, so computeNeeds sees the final clientBound value.
	 * The notification is refreshed last, after setMode may have changed the mode.
	 */
	private void onTick() {
		if (!repeatedTicksWarned) {
			Log.d(TAG, "Barometer Service: TICK");
		}

		if (crashlyticsLogging) {
			FirebaseCrashlytics.getInstance().log("BarometerService: TICK");
		}

		checkTickWatchdog();
		checkUnbindTimeout();

		computeNeeds();
		dispatchNeeds();
		updateWarnings();

		notificationCenter.updateNotification(serviceStatus.mode);
	}

	/**
	 * Counts ticks that arrive less than 200 ms apart. On the 50th such tick it logs a warning and
	 * turns on breadcrumbs; on a later fast tick it records one exception and turns breadcrumbs
	 * off again. Any gap of 200 ms or more resets the counter and both flags. For example, ticks
	 * every 100 ms raise the warning after about 5 s.
	 */
	private final void checkTickWatchdog() {
		long now = System.currentTimeMillis();
		if (lastTickTime != 0) {
			long deltaTime = now - lastTickTime;

			if (deltaTime < 200) {
				//Repeated tick
				++tickCount;

				if (tickCount >= 50) {
					if (!repeatedTicksWarned) {
						Log.w(TAG, "WARNING:                           REPEATED TICKS!!!!!");

						repeatedTicksWarned = true;
						ARLabsApp.getInstance().logEvent(ANALYTICS_CATEGORY, "Ticks_watchdog");
						crashlyticsLogging = true;
					}
					else {
						if (!watchdogTripped) {
							serviceStatus.setCrashlyticsKeys();
							FirebaseCrashlytics.getInstance().recordException(new Exception("Ticks_watchdog"));
							watchdogTripped = true;
							crashlyticsLogging = false;
						}
						// The count keeps growing while ticks stay fast, so this logs once per 100
						// ticks.
						if ((tickCount % 100 == 0) && debugLogging) {
							Log.d(TAG, "100 more TICKS");
						}
					}
				}
			}
			else {
				if (repeatedTicksWarned) {
					crashlyticsLogging = false;
				}
				tickCount = 0;
				repeatedTicksWarned = false;
				watchdogTripped = false;
			}
		}
		lastTickTime = now;
	}

	/**
	 * Ends a binding if MSG_UNBOUND failed to arrive by the deadline, or if every listener went
	 * away while no unbind was pending; both cases are logged as analytics events.
	 */
	private final void checkUnbindTimeout() {
		if (clientBound) {
			if (unbindDeadline != 0) {
				long now = System.currentTimeMillis();
				if (unbindDeadline < now) {
					ARLabsApp.getInstance().logEvent("Log_WebEl", "UnbindTimedOut");
					clientBound = false;
					unbindDeadline = 0;
				}
			}
			else if (listenersEmpty && listeners.isEmpty()) {
				ARLabsApp.getInstance().logEvent("Log_WebEl", "UnbindNoListeners");
				clientBound = false;
				listenersEmpty = false;
			}
		}
	}

	/**
	 * A delay of one day or more cancels the alarm; any other delay sets an alarm two hours after
	 * the due time. The alarm is moved only if none is set or the existing one is due less than 1
	 * hour after the new due time. For example, a 10-minute delay sets it 2 h 10 min out, and a
	 * 15-minute delay five minutes later keeps it, because 1 h 20 min is still before that.
	 */
	private final void scheduleAlarm(long millisDelay) {
		if (millisDelay >= DateUtils.DAY_IN_MILLIS) {
			// The initial value -1 also passes this test, so the first cancel call runs even if no
			// alarm was ever set.
			if (alarmTime != 0) {
				Intent intent = new Intent(this, UpdatePressure.class);
				intent.setAction("intent_timer");
				// Same target, action and request code as when setting the alarm, so this
				// PendingIntent matches the set one and cancels it.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();

				alarmTime = 0;
				if (verboseLogging) {
					Log.d(TAG, "cancel pending backup Alarm");
				}
			}
		}
		else {
			long base = SystemClock.elapsedRealtime();
			long minTime = base + millisDelay;
			if ((alarmTime <= 0) || ((minTime + 1 * 60 * 60 * 1000) > alarmTime)) {
				alarmTime = minTime + 2 * 60 * 60 * 1000; //2 Ore per singleShot
				Intent intent = new Intent(this, UpdatePressure.class);
				intent.setAction("intent_timer");
				PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				long windowLengthMS = 0;
				// The delivery window is one sixth of the offline period, but at least one minute;
				// for example, a 30-minute period gives a 5-minute window.
				windowLengthMS = Settings.getInstance().getOfflineSamplingPeriod() * DateUtils.MINUTE_IN_MILLIS / 6;
				windowLengthMS = Math.max(windowLengthMS, DateUtils.MINUTE_IN_MILLIS);
				alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, windowLengthMS, alarmIntent);

				if (verboseLogging) {
					Log.d(TAG, String.format("setAlarm in %d mins (window of %d mins) (millis delay: %d)",
							(alarmTime - base) / DateUtils.MINUTE_IN_MILLIS, windowLengthMS / DateUtils.MINUTE_IN_MILLIS, millisDelay));
				}
			}
		}
	}

	/**
	 * A delay of one day or more cancels the job. Shorter delays are raised to one minute, and
	 * delays below a minute are first stored as a crash key, which records how short requested
	 * delays are.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void scheduleJob(long millisDelay) {
		if (millisDelay >= DateUtils.DAY_IN_MILLIS) {
			cancelJob();
		}
		else {
			if (millisDelay < DateUtils.MINUTE_IN_MILLIS) {
				FirebaseCrashlytics.getInstance().setCustomKey("SERVICE_LastTimerDelay", millisDelay);
			}
			millisDelay = Math.max(millisDelay, DateUtils.MINUTE_IN_MILLIS);

			BridgeJobService.scheduleDelayed("intent_timer", millisDelay);

			if (verboseLogging) {
				Log.d(TAG, String.format("scheduleJob in %d mins (millis delay: %d)", millisDelay / DateUtils.MINUTE_IN_MILLIS, millisDelay));
			}
		}
	}

	private void cancelJob() {
		BridgeJobService.cancelIntent("intent_timer");

		if (verboseLogging) {
			Log.d(TAG, "cancel pending Job");
		}
	}

	/**
	 * Rebuilt on every tick: retainPermanent drops every warning that the Warning type does not
	 * keep, and the blocks below add back each condition that still holds. With debug logging, the
	 * set is compared with a clone taken before the rebuild to log raised and canceled warnings.
	 */
	private void updateWarnings() {
		Settings settings = Settings.getInstance();
		Status status = Status.getInstance();

		AbstractSet<Warning> oldWarnings = null;

		if (debugLogging) {
			oldWarnings = (AbstractSet<Warning>) status.mWarnings.clone();
		}

		Warning.retainPermanent(status.mWarnings);

		//Retrocompatibilità
		if ( serviceStatus.mode.isSampling()
				&& status.mWarnings.contains(Warning.BAROM_SENSORFAIL)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {

			status.mWarnings.add(Warning.BAROM_SENSORFAIL_ACK);
		}

		// This is the path by which a failed startForeground reaches the user.
		if (foregroundFailed) {
			status.mWarnings.add(Warning.NO_FOREGROUNDPERMISSION);
		}

		boolean anyInternalNeedsLocalization = status.mLocationNeed.isNeeded();

		boolean hasWidgetRefresh = (serviceStatus.anyWidget && settings.isWidgetPeriodValid() && settings.isWidgetSensorEnabled());
		// The same background-tracking test is repeated in updateLocationMode; the two must change
		// together, or warnings and the location mode will disagree.
		boolean balancePreferences = (settings.isSensorOfflineEnabled() || hasWidgetRefresh);
		boolean pressureBackgroundTracking = balancePreferences && settings.isSensorCorrected();
		boolean airportBackgroundTracking  = serviceStatus.anyWidget && settings.isWidgetAirportEnabled();

		boolean anyBackgroundTracking = pressureBackgroundTracking || airportBackgroundTracking;

		if (anyInternalNeedsLocalization && (status.mLocalizationPermission == Status.LocalizationPermission.None)) {
			status.mWarnings.add(Warning.NO_LOCATIONPERMISSION);
		}

		if (anyBackgroundTracking && status.mLocalizationPermission.allowsActiveTracking()) {
			if (pressureBackgroundTracking) {
				status.mWarnings.add(Warning.BAROM_BACKGROUNDLOCATIONPERMISSION);
			}
			if (airportBackgroundTracking) {
				status.mWarnings.add(Warning.AIRPORT_BACKGROUNDLOCATIONPERMISSION);
			}
		}

		if (balancePreferences && !BarometerApp.getInstance2().isIgnoringBatteryOptimizations()) {
			status.mWarnings.add(Warning.BAROM_BACKGROUNDPERMISSION);
		}

		//Warning riguardo l'aeroporto
		boolean foregroundAirport = (status.mAirportUpdateNeed.isUseful() || status.mFails.mWebAirportFail.hasFailed()) && !status.mAirportSearch;
		if (foregroundAirport) {
			boolean hasRecentLocation = status.getLastLocationAge() < 10 * 60 * 1000;
			boolean awaitingLocationReply = status.mActiveLocationSearch && !hasRecentLocation;
			if (status.mLocalizationStatus == Status.LocalizationStatus.Disabled) {
				status.mWarnings.add(Warning.AIRPORT_LOCATIONDISABLED);
			}
			else {
				if (awaitingLocationReply && status.mGpsWarning) {
					status.mWarnings.add(Warning.AIRPORT_CANNOTLOCATE);
				}
				else if (!status.mActiveLocationSearch && status.mFails.mLocalizationFail.hasFailed()) {
					status.mWarnings.add(Warning.AIRPORT_FAILLOCATE);
				}
				else if (!NetworkUtils.isNetworkConnected()) {
					status.mWarnings.add(Warning.AIRPORT_NO_NETWORK);
				}
				else if (status.mFails.mWebAirportFail.hasFailed()) {
					status.mWarnings.add(Warning.AIRPORT_NETWORK_FAIL);
				}
			}
		}

		// Barometer warnings apply only when pressure is required, correction is on and there is
		// no valid altitude; the order of checks chooses one cause.
		if (status.mPressureNeed.isRequired() && settings.isSensorCorrected() &&
				status.mAltitudeGoodness == Status.Goodness.Invalid) {
			boolean networkAvailable = NetworkUtils.isNetworkConnected();
			// Elevation counts as available on a connected network while a search runs or the last
			// web failure was not offline.
			boolean elevationAvailable = networkAvailable && (status.mWebElevationSearch || !status.mFails.mWebElevationFail.mOfflineFailure);
			boolean awaitingElevationReply = !elevationAvailable;
			boolean locationCalculated = (status.getLastLocationAge() < 30 * 1000) && (status.lastLocation.getAccuracy() < 50);
			boolean gpsNotSearching = status.mGpsWarning || !status.mActiveLocationSearch;
			if (status.mLocalizationStatus == Status.LocalizationStatus.Disabled) {
				status.mWarnings.add(Warning.BAROM_LOCATIONDISABLED);
			}
			else if (!status.mLocalizationStatus.isEnabled() && awaitingElevationReply) {
				status.mWarnings.add(Warning.BAROM_GPSDISABLED);
			}
			else if (status.mLocalizationStatus.isEnabled()) {
				if (gpsNotSearching && locationCalculated && awaitingElevationReply) {
					if (networkAvailable) {
						status.mWarnings.add(Warning.BAROM_NETWORK_FAIL);
					}
					else {
						status.mWarnings.add(Warning.BAROM_NO_NETWORK);
					}
				}
				else if (status.mGpsWarning) {
					status.mWarnings.add(Warning.BAROM_CANNOTLOCATE);
				}
				else if (!status.mActiveLocationSearch && (status.mFails.mLocalizationFail.hasFailed() ||
						status.mFails.mGpsElevationFail.hasFailed())) {
					status.mWarnings.add(Warning.BAROM_FAILLOCATE);
				}
			}
		}

		if (debugLogging) {
			if (!oldWarnings.containsAll(status.mWarnings)) {
				AbstractSet<Warning> raisedWarnings = (AbstractSet<Warning>) status.mWarnings.clone();
				raisedWarnings.removeAll(oldWarnings);
				Log.d(TAG, "Warning RAISED: " + raisedWarnings);
			}

			oldWarnings.removeAll(status.mWarnings);
			if (!oldWarnings.isEmpty()) {
				Log.d(TAG, "Warning CANCELED: " + oldWarnings);
			}
		}
	}

	/**
	 * Chooses the location mode: Off without a GPS provider, GpsActive when location is needed,
	 * and otherwise passive updates only while background pressure tracking wants them. Outside
	 * active modes, the passive updates go through the broadcast request, so they keep arriving
	 * while the service sleeps.
	 */
	private void updateLocationMode(boolean needsLocation) {
		Status status = Status.getInstance();
		boolean isLocationAvailable = status.mLocalizationStatus.hasGps();
		boolean isLocationEnabled = status.mLocalizationStatus.isEnabled();

		LocationMode newLocationMode = LocationMode.Off;

		if ( isLocationAvailable ) {
			if (needsLocation) {
				newLocationMode = LocationMode.GpsActive;
			}
			else {
				Settings settings = Settings.getInstance();
				boolean hasWidgetRefresh = (serviceStatus.anyWidget && settings.isWidgetPeriodValid() && settings.isWidgetSensorEnabled());
				boolean balancePreferences = (settings.isSensorOfflineEnabled() || hasWidgetRefresh);
				boolean pressureBackgroundTracking = balancePreferences && settings.isSensorCorrected();

				newLocationMode = (pressureBackgroundTracking) ? LocationMode.NoPower : LocationMode.Off;

				if ((newLocationMode == LocationMode.NoPower) && (serviceStatus.mode.isActive() == false)) {
					newLocationMode = LocationMode.NoPower_Offline;
				}
			}
		}

		setLocationMode(newLocationMode);
	}

	/**
	 * The order is: stop updates for the old mode, store the new mode, reset timers, start or stop
	 * the GPS altimeter, then apply requests for the new mode. lastLocationModeChange moves only
	 * when locating starts, so later calls measure their timers from that start.
	 */
	private final void setLocationMode(LocationMode newMode) {
		if (newMode == serviceStatus.locationMode) return;

		Log.d(TAG, String.format("Setting LocationMode to: %s", newMode.toString()));

		if (crashlyticsLogging) {
			FirebaseCrashlytics.getInstance().log(String.format("Setting LocationMode to: %s", newMode.toString()));
		}

		Status status = Status.getInstance();

		boolean hasToStartLocationUpdates = newMode.isLocating() && !serviceStatus.locationMode.isLocating();
		boolean hasToStopLocationUpdates  = !newMode.isLocating() && serviceStatus.locationMode.isLocating();

		stopLocationUpdates();

		serviceStatus.locationMode = newMode;
		status.mActiveLocationSearch = serviceStatus.locationMode.isLocating();

		if (hasToStartLocationUpdates) {
			status.mGpsWarning = false;
			lastLocationModeChange = SystemClock.elapsedRealtime();

			handler.removeMessages(MSG_GPS_SATISFIED);
			handler.removeMessages(MSG_GPS_WARNING);
			handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
		}
		else if (hasToStopLocationUpdates) {
			status.mGpsWarning = false;

			handler.removeMessages(MSG_GPS_SATISFIED);
			handler.removeMessages(MSG_GPS_WARNING);
			handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
		}

		// MSG_GPS_SATISFIED fires 1.5 × 10 s + 1 s after locating started. For example, a call 4 s
		// after the start gives 15 − 4 + 1 = 12 s, and a call more than 15 s after the start gives
		// 1 s.
		long delay = Math.max(0,KICK_DELAY_MS*3/2 - (SystemClock.elapsedRealtime() - lastLocationModeChange));
		delay = delay + 1000; //1 secondo per sicurezza
		handler.removeMessages(MSG_GPS_SATISFIED);
		handler.sendEmptyMessageDelayed(MSG_GPS_SATISFIED, delay);

		if (serviceStatus.locationMode.isLocating()) {
			// While bound the give-up delay is not reduced by the time already spent locating
			delay = Math.max(0, clientBound ? KICK_DELAY_GIVEUP_MS*4 : KICK_DELAY_GIVEUP_MS - (SystemClock.elapsedRealtime() - lastLocationModeChange));
			handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
			handler.sendEmptyMessageDelayed(MSG_GIVEUP_LOCALIZATION, delay);

			// The GPS warning fires 40 s after locating started, less the time already spent.
			delay = KICK_DELAY_COARSE_MS;
			delay = Math.max(0,delay - (SystemClock.elapsedRealtime() - lastLocationModeChange));
			handler.removeMessages(MSG_GPS_WARNING);
			handler.sendEmptyMessageDelayed(MSG_GPS_WARNING, delay);
		}

		boolean gpsAltimeterActive = gpsAltimeter.isActive();
		// The GPS altimeter runs only in GpsActive mode; its start result records whether an
		// altitude search is in progress.
		boolean gpsAltimeterNeeded = (serviceStatus.locationMode == LocationMode.GpsActive);
		if (!gpsAltimeterActive && gpsAltimeterNeeded) {
			status.mGpsAltitudeSearch = gpsAltimeter.start();
		} else if (gpsAltimeterActive && !gpsAltimeterNeeded) {
			gpsAltimeter.stop();
			status.mGpsAltitudeSearch = false;
		}

		applyLocationRequests();

		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, LOCATION_DELAY_MS);
	}

	/**
	 * Refuses to stop while measuring, so a stale MSG_STOP cannot end a service that has started
	 * measuring again; otherwise it drops foreground and stops itself.
	 */
	private void stopServiceSafely() {
		if (serviceStatus.mode.isMeasuring()) {
			BatteryUtils.log(Log.ERROR, TAG, "stopService() called with Mode: " + serviceStatus.mode.toString() + " stopSelf() will NOT be called");
			return;
		}

		if (debugLogging) {
			Log.d(TAG, "stopService()");
		}

		FirebaseCrashlytics.getInstance().log("stopService()");
		stopForegroundMode();
		stopSelf();
	}

	/**
	 * Both messages are posted when the mode is neither measuring nor active; they run later
	 * through the handler, after any pending state change.
	 */
	private void requestStopOrSleep() {
		if (!serviceStatus.mode.isMeasuring()) {
			handler.sendEmptyMessage(MSG_STOP);
		}
		if (!serviceStatus.mode.isActive()) {
			handler.sendEmptyMessage(MSG_SLEEP);
		}
		notificationCenter.updateNotification(serviceStatus.mode);
	}

	/**
	 * Hands the location to the handler. When several MSG_LOCATION messages are queued, the first
	 * one handled removes the rest, so a burst is processed once.
	 */
	private void sendLocationMessage(Location loc) {
		if ((handler != null) && (loc != null)) {
			Message loc_message = Message.obtain(handler, MSG_LOCATION);
			loc_message.obj = loc;
			handler.sendMessage(loc_message);
		}
	}

	/**
	 * Flushes pressure stats and saves both Status and ServiceStatus; serviceStatus may still be
	 * null if the task is removed early.
	 */
	private void releaseResources() {
		PressureStats pstats = PressureStats.getInstance();
		pstats.flush();

		Status.getInstance().save();
		if (serviceStatus != null) {
			serviceStatus.save();
		}
	}

	private void stopForegroundCompat() {
		stopForeground(true);
	}

	/**
	 * Foreground mode is attempted only when an activity is started or the app is exempt from
	 * battery optimizations.
	 */
	public static final boolean hasAnyPermission() {
		return BarometerApp.getInstance2().isActivityStarted() || BarometerApp.getInstance2().isIgnoringBatteryOptimizations();
	}

	/**
	 * Sends intent_start to this service, so it becomes started and not only bound. On API 26 and
	 * later with foreground, startForegroundService is used, and setMode calls startForeground
	 * right after; a refused start is reported but not rethrown.
	 */
	private final void startServiceIntent(boolean foreground) {
		Intent intent = new Intent(this, BarometerService.class);
		intent.setAction("intent_start");

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && foreground) {
			try {
				startForegroundService(intent);

				if (debugLogging) {
					Log.d(TAG, "startForegroundService()");
				}

				if (crashlyticsLogging) {
					FirebaseCrashlytics.getInstance().log("startForegroundService()");
				}
			}
			catch (Exception e) {
				ARLabsApp.getInstance().reportDeviceState();
				Log.e(TAG, "startForegroundService FAIL, Exception= " + e.toString());
				FirebaseCrashlytics.getInstance().recordException(new Exception("startForegroundService FAIL"));
			}
		}
		else {
			startService(intent);

			if (debugLogging) {
				Log.d(TAG, "startService()");
			}

			if (crashlyticsLogging) {
				FirebaseCrashlytics.getInstance().log("startService()");
			}
		}
	}

	/**
	 * Applies a mode transition. Leaving measuring posts MSG_STOP, which runs after the new mode
	 * is stored below, so stopServiceSafely then passes its check. Entering measuring self-starts
	 * the service so it outlives an unbind. Entering an active mode cancels the job, cancels the
	 * backup alarm through scheduleDailyAlarm and takes the wake lock; leaving it refreshes
	 * widgets and posts MSG_SLEEP.
	 */
	private void setMode(Mode newMode) {
		boolean becomesMeasuring = !serviceStatus.mode.isMeasuring() && newMode.isMeasuring();
		boolean leavesMeasuring  = serviceStatus.mode.isMeasuring() && !newMode.isMeasuring();

		boolean needsForeground = (newMode.isMeasuring() && hasAnyPermission());
		boolean becomesForeground = needsForeground && !isForeground && !foregroundFailed;

		if (leavesMeasuring) {
			handler.sendEmptyMessage(MSG_STOP);
		}
		else if (becomesMeasuring || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && becomesForeground)) {
			startServiceIntent(needsForeground);
		}

		if (becomesForeground) {
			startForegroundMode(newMode);
		} else if (!needsForeground) {
			stopForegroundMode();
		}

		boolean becomesContinuous = (newMode == Mode.Continuous) && (serviceStatus.mode != Mode.Continuous);
		boolean leavesContinuous  = (newMode != Mode.Continuous) && (serviceStatus.mode == Mode.Continuous);

		Status status = Status.getInstance();
		// Entering or leaving Continuous can change whether permission checking applies in
		// updateLocationStatus, so the status is re-evaluated when the stored status is stale in
		// that direction.
		if (becomesContinuous &&
				status.mLocalizationPermission.allowsActiveTracking() &&
				status.mLocalizationStatus == Status.LocalizationStatus.NoPermission) {

			handler.sendEmptyMessage(MSG_LOCATIONMODECHANGED);

		} else if (leavesContinuous &&
				status.mLocalizationPermission.allowsActiveTracking() &&
				status.mLocalizationStatus != Status.LocalizationStatus.NoPermission) {

			handler.sendEmptyMessage(MSG_LOCATIONMODECHANGED);
		}

		boolean becomesActive = !serviceStatus.mode.isActive() && newMode.isActive();
		boolean leavesActive  = serviceStatus.mode.isActive() && !newMode.isActive();
		if (becomesActive) {
			cancelJob();
			scheduleDailyAlarm();
			acquireWakeLock();
		} else if (leavesActive) {
			if (serviceStatus.anyWidget) {
				handler.sendEmptyMessage(MSG_UPDATE_WIDGETS);
			}
			handler.sendEmptyMessage(MSG_SLEEP);
		}

		// The mode is written to preferences only when it changes.
		if (serviceStatus.mode != newMode) {
			serviceStatus.mode = newMode;
			Log.d(TAG, "setMode: " + newMode.toString());
			if (crashlyticsLogging) {
				FirebaseCrashlytics.getInstance().log("setMode: " + newMode.toString());
			}
			serviceStatus.save();
		}

		notificationCenter.onServiceStateChanged(serviceStatus.mode, wakeLock.isHeld(), isForeground);
	}

	/**
	 * A delay of exactly one day is the value scheduleAlarm treats as a cancel, so this removes
	 * the backup alarm.
	 */
	private final void scheduleDailyAlarm() {
		long millisDelay = DateUtils.DAY_IN_MILLIS;
		scheduleAlarm(millisDelay);
	}

	/**
	 * The isHeld check keeps this reference-counted lock at a single acquisition, so one release
	 * in goToSleep or onDestroy frees it.
	 */
	private final void acquireWakeLock() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * Only an active persisted mode is lowered here; Idle and Sampling_Waiting are kept as loaded.
	 */
	private final void updateMode() {
		Settings settings = Settings.getInstance();
		boolean isBalancedTracking  = settings.isSensorOfflineEnabled();
		boolean isWidgetTracking  = (serviceStatus.anyWidget && settings.isWidgetPeriodValid());
		boolean is_periodic_mode = (isBalancedTracking || isWidgetTracking);

		if (serviceStatus.mode.isActive()) {
			serviceStatus.mode = is_periodic_mode ? Mode.Sampling_Waiting : Mode.Idle;
		}

		notificationCenter.onServiceStateChanged(serviceStatus.mode, wakeLock.isHeld(), isForeground);
	}

	/**
	 * On a settings reload, logcat is rotated only when logging goes from off to on; the cached
	 * log flags are refreshed and a tick re-reads all settings.
	 */
	@Override
	public void onEvent(EventNotifier.Event e) {
		switch (e) {
			case Settings_Reload:
				Settings settings = Settings.getInstance();
				if (settings.getLogLevel().isMediumOrAbove() && !debugLogging) {
					ARLabsApp.getInstance().rotateLogcat();
				}
				debugLogging = settings.getLogLevel().isMediumOrAbove();
				verboseLogging = settings.getLogLevel().isHigh();

				if (debugLogging) {
					Log.d(TAG, String.format("OnSettingsReloaded LogLevel: %s", settings.getLogLevel().toString()));
				}

				requestTick();
				break;
		}
	}

	/**
	 * Sets all four force flags for the next tick; the airport flag is dropped at once when
	 * airport lookup is disabled.
	 */
	public void forceUpdate() {
		if (debugLogging) {
			Log.d(TAG, "forceUpdate");
		}

		Settings settings = Settings.getInstance();

		//Flags force querying
		forceLocationName = true;
		forceLocation = true;
		forceElevation = true;
		forceAirport = true;
		if (!settings.isAirportEnabled()) {
			forceAirport = false;
		}

		requestTick();
	}

	public void selectAirport(AirportCollection.AirportWeatherData airport) {
		if (debugLogging) {
			Log.d(TAG, String.format("userSelectAirport: %s", airport.mAirport.mICAO));
		}

		// Listeners are notified only when the collection accepted the selection.
		if (Status.getInstance().getAirportCollection().selectAirport(airport)) {
			handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, LOCATION_DELAY_MS);
		}
	}

	public void forceAirportUpdate() {
		forceAirport = true;
		requestTick();
	}

	public void forceLocationNameUpdate() {
		forceLocationName = true;
		requestTick();
	}

	public void forceElevationUpdate() {
		forceElevation = true;
		requestTick();
	}

	/**
	 * A warning whose condition still holds is added back by the next tick's updateWarnings, so
	 * dismissing only lasts until then.
	 */
	public void dismissWarning(Warning warning) {
		Status.getInstance().mWarnings.remove(warning);
		notificationCenter.updateNotification(serviceStatus.mode);
		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, LOCATION_DELAY_MS);
	}

	private final void requestElevationUpdate(boolean tryOnline) {
		//After MSG_UPDATE_ELEVATION status.mWebElevationSearch is set to TRUE if elevation request started
		//on the first tick that follows the message we should see
		//               elevationService.isQuerying() == true

		sendElevationMessage(tryOnline, 0);
	}

	/**
	 * Zero delay in practice means the next turn of the looper; tryOnline picks which message code
	 * carries the request.
	 */
	private void sendElevationMessage(boolean tryOnline, long delay) {
		handler.sendEmptyMessageDelayed(tryOnline ? MSG_UPDATE_ELEVATION_TRYONLINE : MSG_UPDATE_ELEVATION, delay);
	}

	/**
	 * PackageManager is called only on a real change, tracked through connectivityReceiverEnabled.
	 */
	private final void setConnectivityReceiverEnabled(boolean enabled) {
		if (enabled && !connectivityReceiverEnabled) {
			connectivityReceiverEnabled = true;

			ComponentName componentName = new ComponentName(this, ConnectivityReceiver.class);
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		else if (!enabled && connectivityReceiverEnabled) {
			connectivityReceiverEnabled = false;

			ComponentName componentName = new ComponentName(this, ConnectivityReceiver.class);
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Only failures with badGps are recorded: a connection failure as an offline failure, anything
	 * else through recordOfflineFailure(false).
	 */
	@Override
	public final void onElevationFailed(boolean connectionFail, boolean badGps) {
		Status status = Status.getInstance();

		if (badGps) {
			if (connectionFail) {
				status.mFails.mWebElevationFail.recordOfflineFailure(true);
			}
			else {
				status.mFails.mWebElevationFail.recordOfflineFailure(false);
			}
		}
	}

	/**
	 * A missing wake lock during the failure is logged as an analytics event. The recorded failure
	 * gives the block time that scheduleNextUpdate and computeNeeds respect, and the tick re-plans
	 * around it.
	 */
	@Override
	public final void onPressureInvalidated() {
		if (debugLogging) {
			Log.d(TAG, "Received onPressureFail");
		}

		boolean locked = wakeLock.isHeld();
		if (!locked) {
			ARLabsApp.getInstance().logEvent(ANALYTICS_CATEGORY, "Pressure_NoMeasure_NoLock");
		}

		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);

		Status status = Status.getInstance();
		status.mWarnings.add(Warning.BAROM_SENSORFAIL);
		status.mFails.mBarometerFail.recordFailure();

		requestTick();
	}

	/**
	 * A successful reading clears the barometer failure and its warning. A tick follows only for a
	 * direct query or a bound client, because background sampling is driven by timers.
	 */
	@Override
	public final void onPressureUpdated(boolean barometerQuery) {
		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);

		Status status = Status.getInstance();

		status.mFails.mBarometerFail.reset();
		status.mWarnings.remove(Warning.BAROM_SENSORFAIL);
		PressureStats.getInstance().addSample();

		if (barometerQuery || clientBound) {
			requestTick();
		}
	}

	/**
	 * Any altitude that is not Invalid cancels the pending GPS warning and clears the shown one.
	 */
	@Override
	public final void onAltitude(GpsAltimeter.GpsAltitude altitude) {
		Status status = Status.getInstance();

		status.mGpsAltitude.copyFrom(altitude);

		if (altitude.mGoodness != Status.Goodness.Invalid) {
			handler.removeMessages(MSG_GPS_WARNING);
			status.mGpsWarning  = false;
		}

		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
	}

	/**
	 * Null or invalid data is not counted as a failure here; failures arrive through
	 * onElevationFailed. Either way, the query state is refreshed and a tick re-plans.
	 */
	@Override
	public void onElevationReceived(ElevationWebService.ElevationData data) {
		Status status = Status.getInstance();

		if ((data != null) && data.mAltitudeValid) {
			status.mWebElevation = data;
			status.mWebElevationDistance = 0;
			status.updateWebElevationGoodness();

			status.mFails.mWebElevationFail.reset();

			if (status.mWebElevationGoodness != Status.Goodness.Inaccurate) {
				this.updateElevation();
			}
		}
		status.mWebElevationSearch = elevationService.isQuerying();
		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
		requestTick();
	}

	/**
	 * On failure the previous name is kept while the current location stays within 500 of where it
	 * was found; otherwise the name is cleared.
	 */
	@Override
	public void onCityResult(ReverseGeocodeHelper.GeocodeResult result) {
		Status status = Status.getInstance();

		if (result != null) {
			status.mLocationName = result.city;
			status.locationNameLocation = result.location;
			forceLocationName = false;

			status.mFails.mLocationNameFail.reset();
		}
		else {
			if ((status.locationNameLocation == null) || (status.lastLocation == null) ||
					(status.locationNameLocation.distanceTo(status.lastLocation) > 500)) {

				status.mLocationName = "";
				status.locationNameLocation = null;
			}

			status.mFails.mLocationNameFail.recordFailure();
		}

		status.mLocationNameSearch = locationNameService.isBusy();
		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
		requestTick();
	}


	/**
	 * requestTick only posts, so updateElevation here runs before that tick.
	 */
	@Override
	public void onFixLost() {
		Status status = Status.getInstance();
		status.mFails.mGpsElevationFail.reset();
		requestTick();

		updateElevation();
	}

	/**
	 * The first collection is adopted after its trends are refreshed and its current airport is
	 * chosen; later results are merged into the existing collection. Temperature correction is
	 * then reapplied to the pressure stats.
	 */
	@Override
	public void onResult(AirportSearch.LoadResult airportUpdate) {
		Status status = Status.getInstance();
		status.mAirportSearch = airportService.isBusy();

		status.mFails.mWebAirportFail.reset();

		status.mAirportSearchLocation = new SerializableLocation(airportUpdate.location);

		AirportCollection airports = status.getAirportCollection();
		if ( airports == null ) {
			//Refresh Trends on first load
			airportUpdate.collection.refreshTrends();
			airportUpdate.collection.updateCurrentAirport(true);
			status.setAirportCollection(airportUpdate.collection);
		}
		else {
			airports.merge(airportUpdate.collection, false);
		}

		if (verboseLogging) {
			Log.d(TAG, "Received Update from AirportWebService");
		}
		PressureStats.getInstance().applyTemperatureCorrection();
		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
		requestTick();
	}

	/**
	 * The recorded failure blocks airport work until its block time passes, which
	 * scheduleNextUpdate and computeNeeds respect.
	 */
	@Override
	public void onFailure() {
		Status status = Status.getInstance();
		status.mAirportSearch = airportService.isBusy();

		status.mFails.mWebAirportFail.recordFailure();

		if (verboseLogging) {
			Log.d(TAG, "AirportWebService failed search");
		}

		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
		requestTick();
	}

	/**
	 * Duplicates are not checked, so a listener added twice is notified twice, and removeListener
	 * removes only one of the entries.
	 */
	public void addListener(UpdateListener listener) {
		listeners.add(new WeakReference<UpdateListener>(listener));
		listenersEmpty = false;
		handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
	}

	/**
	 * Listeners that were collected are pruned during notification; listenersEmpty is set only if
	 * that pruning emptied the list, and checkUnbindTimeout reads it.
	 */
	private final void notifyListeners() {
		boolean removedFlag = false;
		Iterator<WeakReference<UpdateListener>> iter = listeners.iterator();
		while (iter.hasNext()) {
			WeakReference<UpdateListener> weakListener = iter.next();

			UpdateListener listener = weakListener.get();
			if (listener == null) {
				iter.remove();
				removedFlag = true;
			}
			else {
				listener.notifyUpdate();
			}
		}

		if (removedFlag && listeners.isEmpty()) {
			listenersEmpty = true;
		}
	}

	/**
	 * Removes the first entry that refers to this listener; listenersEmpty is set only on a
	 * transition from non-empty to empty.
	 */
	public void removeListener(UpdateListener listener) {
		boolean wasEmpty = listeners.isEmpty();

		Iterator<WeakReference<UpdateListener>> iter = listeners.iterator();
		while (iter.hasNext()) {
			WeakReference<UpdateListener> weakListener = iter.next();

			if (weakListener.get() == listener) {
				iter.remove();
				break;
			}
		}

		if (listeners.isEmpty() && !wasEmpty) {
			listenersEmpty = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (debugLogging) {
			Log.d(TAG, "onBind");
		}

		markBound();

		return mBinder;
	}

	/**
	 * Cancels any pending unbind, so a quick rebind within the delay keeps the service Continuous
	 * without a gap.
	 */
	private final void markBound() {
		handler.removeMessages(MSG_UNBOUND);
		unbindDeadline = 0;

		configurationChanged = false;
		clientBound = true;
		listenersEmpty = false;

		requestTick();
	}

	/**
	 * Defers the unbind by 2 s, or 60 s while an active search still waits for both web elevation
	 * and GPS altitude. The deadline adds 1 s as a backstop for checkUnbindTimeout, and returning
	 * true makes the system call onRebind on the next bind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (debugLogging) {
			Log.d(TAG, "onUnbind");
		}

		long timeoutMillis = 2 * 1000;

		Status status = Status.getInstance();
		//IF PRESSURE CALCULATION IS ONGOING, WAIT FOR SEARCH FINISH ENDING BEFORE DESTROYING

		if (status.mActiveLocationSearch) {
			boolean locationCalculated = status.getLastLocationAge() < 30 * 1000 &&
					status.lastLocation.getAccuracy() < 50;

			// The GPS altitude counts as done when it is under 30 s old and better than
			// Inaccurate.
			boolean altitudeCalculated = ( status.mGpsAltitude != null ) &&
					(status.mGpsAltitude.getAge() < 30 * 1000) &&
					(status.mGpsAltitude.mGoodness.compareTo(Status.Goodness.Inaccurate) > 0);

			//Wait longer while both elevation and GPS altitude searches are pending
			if (status.mWebElevationSearch && !locationCalculated && status.mGpsAltitudeSearch && !altitudeCalculated) {
				timeoutMillis = 60 * 1000;
			}
		}
		unbindDeadline = System.currentTimeMillis() + timeoutMillis + 1000;
		handler.sendEmptyMessageDelayed(MSG_UNBOUND, timeoutMillis);
		return true;
	}

	/**
	 * Called from MSG_UNBOUND; the tick then recomputes needs without a bound client and usually
	 * leaves Continuous.
	 */
	private final void onUnbound() {
		clientBound = false;
		listenersEmpty = false;
		unbindDeadline = 0;

		requestTick();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		if (debugLogging) {
			Log.d(TAG, "onRebind");
		}
		markBound();
	}

	/**
	 * True only when the service exists, is bound and has no MSG_UNBOUND queued.
	 */
	static public final boolean isUnbound() {
		BarometerService service = (BarometerService.instance != null) ? BarometerService.instance.get() : null;
		boolean pendingUnbind = (service != null) && service.handler.hasMessages(MSG_UNBOUND);
		return ((service != null) && service.clientBound && !pendingUnbind);
	}

	static public final boolean isContinuousRunning() {
		BarometerService service = (BarometerService.instance != null) ? BarometerService.instance.get() : null;
		return ((service != null) && (service.serviceStatus != null) && (service.serviceStatus.mode.isMeasuring()));
	}

	/**
	 * The mode is checked again because it may have become active after MSG_SLEEP was posted.
	 * Stats are flushed before the wake lock is released.
	 */
	private final void goToSleep() {
		if (!serviceStatus.mode.isActive()) {
			if (verboseLogging) {
				BatteryUtils.logHandlerMessage(handler, Log.DEBUG, TAG, "Handler pending message:");
			}

			PressureStats.getInstance().flush();

			notificationCenter.updateNotification(serviceStatus.mode);
			notificationCenter.onServiceStateChanged(serviceStatus.mode, false, isForeground);

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Each case removes queued copies of its own code before acting, so duplicates collapse. After
	 * onDestroy, or before creation completes, messages are logged with the alive time and
	 * consumed. Exceptions are reported and rethrown; unknown codes return false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (!created) {
				String alive_time = "NEVER CREATED";
				if (createdAt > 0) {
					alive_time = Long.toString(SystemClock.elapsedRealtime() - createdAt);
				}
				Log.w(TAG, "handleMessage " + Integer.toString(msg.what) + " on destroyed Service, alive time: " + alive_time);
				return true;
			}

			Status status = Status.getInstance();

			switch (msg.what) {
				case MSG_TICK:
					handler.removeMessages(MSG_TICK);
					onTick();
					return true;

				case MSG_UNBOUND:
					Log.d(TAG, "handleMessage MSG_UNBOUND");
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_UNBOUND");
					}
					handler.removeMessages(MSG_UNBOUND);
					onUnbound();

					return true;

				case MSG_STOP:
					Log.d(TAG, "handleMessage MSG_STOP");
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_STOP");
					}
					handler.removeMessages(MSG_STOP);
					stopServiceSafely();

					return true;

				case MSG_TIMER:
					if (debugLogging) {
						Log.d(TAG, "handleMessage MSG_TIMER");
					}
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_TIMER");
					}
					handler.removeMessages(MSG_TIMER);
					// A timer wake-up runs a full tick directly, without going through MSG_TICK.
					onTick();

					return true;

				case MSG_SLEEP:
					Log.d(TAG, "handleMessage MSG_SLEEP");
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_SLEEP");
					}

					handler.removeMessages(MSG_SLEEP);
					goToSleep();

					return true;

				case MSG_UPDATE_AIRPORT:
					if (debugLogging) {
						Log.d(TAG, "handleMessage MSG_UPDATE_AIRPORT");
					}
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_UPDATE_AIRPORT");
					}

					handler.removeMessages(MSG_UPDATE_AIRPORT);
					updateAirport();

					return true;

				case MSG_LOCATION: {
					handler.removeMessages(MSG_LOCATION);

					Location loc = (Location) msg.obj;
					// The tick is delayed slightly, so locations arriving together are folded into
					// one tick.
					if (updateLocation(loc) == true) {
						handler.sendEmptyMessageDelayed(MSG_TICK, UI_DELAY_MS);
					}

					return true;
				}

				case MSG_UPDATE_ELEVATION_TRYONLINE:
				case MSG_UPDATE_ELEVATION: {
					boolean tryOnline = msg.what == MSG_UPDATE_ELEVATION_TRYONLINE;
					if (debugLogging) {
						Log.d(TAG, "handleMessage MSG_UPDATE_ELEVATION " + (tryOnline ? "TryOnline" : ""));
					}
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_UPDATE_ELEVATION " + (tryOnline ? "TryOnline" : ""));
					}
					handler.removeMessages(msg.what);
					startElevationSearch(tryOnline);

					return true;
				}

				case MSG_LOCATIONMODECHANGED:
					// A tick follows only when permission or status actually changed.
					if (updateLocationStatus(this)) {
						handler.sendEmptyMessageDelayed(MSG_TICK, UI_DELAY_MS);
					}
					handler.removeMessages(MSG_LOCATIONMODECHANGED);

					return true;

				case MSG_NOTIFY_LISTENER:
					handler.removeMessages(MSG_NOTIFY_LISTENER);
					notifyListeners();

					return true;

				case MSG_UPDATE_WIDGETS:
					handler.removeMessages(MSG_UPDATE_WIDGETS);
					refreshWidgets();

					return true;

				case MSG_UPDATE_LOCATIONNAME:
					if (debugLogging) {
						Log.d(TAG, "handleMessage MSG_UPDATE_LOCATIONNAME");
					}
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_UPDATE_LOCATIONNAME");
					}

					handler.removeMessages(MSG_UPDATE_LOCATIONNAME);
					searchLocationName();
					return true;

				// Once locating has had its time and a recent position exists, an Improvable
				// pressure need is settled as Ok, ending the wait for a better position.
				case MSG_GPS_SATISFIED: {
					if (debugLogging) {
						Log.d(TAG, "handleMessage MSG_GPS_SATISFIED");
					}
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_GPS_SATISFIED");
					}

					boolean isRecent = status.getLastLocationAge() < 30 * 1000;
					if ((status.mPressureNeed == MeasureNeed.Improvable) && isRecent) {
						status.mPressureNeed = MeasureNeed.Ok;
					}

					handler.removeMessages(MSG_GPS_SATISFIED);
					requestTick();

					return true;
				}

				case MSG_GPS_WARNING:
					if (debugLogging) {
						Log.d(TAG, "handleMessage MSG_GPS_WARNING");
					}
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_GPS_WARNING");
					}

					// Only sets the flag and notifies listeners; updateWarnings turns it into a
					// warning on the next tick.
					status.mGpsWarning  = true;

					handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, 100);
					handler.removeMessages(MSG_GPS_WARNING);

					return true;

				// Localization has run out of time: a stale or poor GPS altitude records a GPS
				// elevation failure, a recent one is still applied, and a location older than 10
				// minutes records a localization failure; pending online elevation work is dropped
				// before the tick re-plans.
				case MSG_GIVEUP_LOCALIZATION: {
					if (debugLogging) {
						Log.d(TAG, "handleMessage MSG_GIVEUP_LOCALIZATION");
					}
					if (crashlyticsLogging) {
						FirebaseCrashlytics.getInstance().log("handleMessage MSG_GIVEUP_LOCALIZATION");
					}

					//Controlla se usare GPS per l'altimetro
					if (gpsAltimeter.isAltitudeValid()) {
						boolean isRecent = (status.mGpsAltitude.getAge() < 30 * 1000);
						if (!isRecent || !status.mGpsAltitude.mGoodness.isApproximatedOrBetter()) {
							status.mFails.mGpsElevationFail.recordFailure();
						}
						if (isRecent) {
							updateElevation();
						}
					}
					forceLocation = false;

					if (status.getLastLocationAge() > 10 * 60 * 1000) {
						status.mFails.mLocalizationFail.recordFailure();
					}

					if (status.mWebElevationNeed.isImprovable()) {
						//Disable any online request
						status.mWebElevationNeed = MeasureNeed.Ok;
					}

					handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
					requestTick();

					return true;
				}
			}
		}
		catch (Exception e) {
			reportException(e);
			throw e;
		}
		return false;
	}

	/**
	 * Handles start intents by action. Plain ticks, location broadcasts, timers and the extra
	 * actions return START_NOT_STICKY. intent_start, and the branch where the service is not
	 * created, fall through with needs_tick set and return START_REDELIVER_INTENT. A
	 * BridgeJobService foreground flag starts foreground before anything else.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (creationFailed) {
			return START_NOT_STICKY;
		}

		// A null intent is mapped to the "intent_null" marker, which the branch below treats as a
		// plain tick.
		String action = (intent != null) ? intent.getAction() : "intent_null";
		boolean needsForeground = (intent != null) && BridgeJobService.isForeground(intent);

		String logMessage = "onStartCommand Action " + action;
		if (needsForeground) {
			logMessage = logMessage + " (forceForeground)";
		}

		Log.d(TAG, logMessage);
		FirebaseCrashlytics.getInstance().log(logMessage);

		if (needsForeground) {
			startForegroundMode(serviceStatus.mode);
		}

		boolean needs_tick = true;

		if (missingPermissions) {
			if (debugLogging) {
				Log.d(TAG, "onStartCommand calls stopSelf due to lack of permissions");
			}

			if (crashlyticsLogging) {
				FirebaseCrashlytics.getInstance().recordException(new Exception("onStartCommand calls stopSelf due to lack of permissions"));
			}
			stopSelf();
			return START_NOT_STICKY;
		} else if (!created) {
			ARLabsApp.getInstance().logEvent(ANALYTICS_CATEGORY, "StartCommand_onNotCreated");
			Log.e(TAG, "onStartCommand with not created Service");
			FirebaseCrashlytics.getInstance().log("onStartCommand with not created Service: action " + action);
			FirebaseCrashlytics.getInstance().recordException(new Exception("StartCommand_onNotCreated"));
			stopSelf();
		} else if (action.equals("intent_null")) {
			requestTick();
			return START_NOT_STICKY;
		} else if (action.equals("intent_location")) {
			boolean updated_location = false;
			// The location comes from the broadcast intent; when it brings no accepted change, the
			// service goes back to stop or sleep instead of ticking.
			Location location = LocationReceiver.extractLocation(intent);

			if( location != null ) {
				updated_location = updateLocation(location);
			}

			if (updated_location) {
				requestTick();
			}
			else {
				requestStopOrSleep();
			}

			return START_NOT_STICKY;
		} else if (action.equals("intent_timer")) {
			requestTick();
			return START_NOT_STICKY;
		}
		else if (action.equals("intent_start")) {
			requestTick();
		}
		else {
			if (action.equals("intent_stopSampling")) {
				Settings settings = Settings.getInstance();
				// Disables offline sampling in the settings, and the tick then re-plans without
				// it.
				settings.setOfflineEnabled(false);

				requestTick();
			}
			else if (action.equals("intent_widgetrequest")) {
				// Marks a widget present before the tick, so computeNeeds includes widget
				// sampling, and refreshes widgets after 5 s.
				serviceStatus.setAnyWidget(true);
				requestTick();
				handler.sendEmptyMessageDelayed(MSG_UPDATE_WIDGETS, WIDGET_FIRST_DELAY_MS);
			}
			else if (action.equals("intent_locmodechanged")) {
				if (updateLocationStatus(this)) {
					requestTick();
					handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
				}
			}
			else if (action.equals("intent_boot")) {
				requestTick();
			}
			else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				// The receiver is turned off after one connectivity event; dispatchNeeds enables
				// it again if failures remain while offline.
				if (Status.getInstance().mFails.hasAnyFailure()) {
					requestTick();
				}
				else {
					requestStopOrSleep();
				}

				setConnectivityReceiverEnabled(false);
				handler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, UI_DELAY_MS);
			}

			// Every action in this final branch, including unknown ones, ends without redelivery.
			needs_tick = false;
		}

		if (needs_tick) {
			return START_REDELIVER_INTENT;
		}

		return START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent intent) {
		if (debugLogging) {
			Log.d(TAG, "onTaskRemoved");
		}

		// Clears the binder and the static instance and saves state, so static queries stop seeing
		// this service even if onDestroy comes later.
		mBinder = null;
		releaseResources();
		instance = null;
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		// Under low memory all cached terrain data is cleared; a trim request keeps only the
		// current one.
		HgtRepo.clearMemoryCache();
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		HgtRepo.clearCacheExceptCurrent();
		super.onTrimMemory(level);
	}

	/**
	 * created is cleared first, so messages still in the queue are ignored by handleMessage. A
	 * service destroyed while measuring schedules its own restart after 500 ms. After that it
	 * removes handler messages and location callbacks, releases the wake lock and altimeter,
	 * unregisters from EventNotifier, saves state and disables the receivers.
	 */
	@Override
	public void onDestroy() {
		String alive_time = "NEVER CREATED";
		if (createdAt > 0) {
			alive_time = Long.toString(SystemClock.elapsedRealtime() - createdAt);
		}
		FirebaseCrashlytics.getInstance().log("BarometerService:onDestroy(), alive time ms: " + alive_time);

		if (debugLogging) {
			Log.d(TAG, (!creationFailed ? "onDestroy" : "onDestroy (creation failed)") + ", alive time ms: " + alive_time);
		}

		created = false;

		if (creationFailed) {
			return;
		}

		if ((serviceStatus != null) && (serviceStatus.mode.isMeasuring())) {
			Log.e(TAG, "onDestroy() called with Mode: " + serviceStatus.mode.toString() + ". Service should stay alive! Start it again in 500ms");
			Log.d(TAG, "Service stayed alive for " + alive_time + " ms");
			BridgeJobService.scheduleForcedDelayed("intent_start", 500);
		}

		// Passing null removes every callback and message, including the timers set by
		// setLocationMode and scheduleNextUpdate.
		handler.removeCallbacksAndMessages(null);
		// The location callback and the wake lock end with the service; the offline request,
		// delivered by broadcast, stays.
		if (fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		mBinder = null;
		if (gpsAltimeter != null) {
			gpsAltimeter.close();
		}
		EventNotifier.getInstance().removeListener(this);

		releaseResources();

		setLocaleReceiverEnabled(false);
		setTimeReceiverEnabled(false);

		// Cleared last, so the static helpers see this instance until cleanup is done.
		instance = null;
	}
}
