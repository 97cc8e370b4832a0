/*
 * Routes service requests through JobScheduler. Each action string becomes a job whose id is the
 * action's hash, so scheduling the same action again replaces the pending job and cancelIntent
 * removes it. When a job runs, it starts BarometerService with that action only if the request was
 * forced or the service is in a non-idle mode. On Android S and later it also needs the service to
 * be foreground already or to hold some permission. A started job is kept open and finished two
 * seconds later by a main-thread handler; otherwise it ends at once and the refusal is logged.
 */
package com.selrovio.barometer.receivers;

import app.prefs.BatteryUtils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;

import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.Settings;
import com.selrovio.utils.ARLabsApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BridgeJobService extends JobService {
	/**
	 * Filled lazily by getScheduler and reused by every static scheduling call.
	 */
	private static JobScheduler jobScheduler;

	public static String logTag = "Log_Bridge";
	private ServiceHandler handler = null;

	/**
	 * Holds the service weakly, so a pending timeout message does not keep it alive; if the
	 * service is gone, the message is ignored.
	 */
	private static class ServiceHandler extends Handler {
		WeakReference<BridgeJobService> serviceRef;

		ServiceHandler(BridgeJobService service) {
			super(Looper.getMainLooper());
			serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			JobParameters parameters = (JobParameters)msg.obj;
			// Acts only on the code that scheduleTimeout sends. Passing false tells the scheduler
			// not to reschedule the job.
			if (msg.what == 6001) {
				JobService service = serviceRef.get();
				if (service != null) {
					service.jobFinished(parameters, false);
				}
			}
		}
	}

	public BridgeJobService() {
		handler = new ServiceHandler(this);
	}

	@Override
	public boolean onStartJob(JobParameters parameters) {
		BarometerService.isUnbound();
		BarometerApp.getInstance2().isActivityStarted();
		boolean hasAnyPermission = BarometerService.hasAnyPermission();

		// foreground is false only when all three hold: Android S or later, the service is not
		// foreground, and no permission is held. On S with a permission but no foreground service
		// it is true.
		boolean foreground = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !BarometerService.isServiceForeground() && !hasAnyPermission);
		// Set to 1 by scheduleRequest for requests built with withForce.
		boolean forceStart = parameters.getExtras().getInt("ForceStart", 0) > 0;
		boolean isContinuousRunning = BarometerService.getServiceStatus(this).mode != BarometerService.Mode.Idle;

		boolean needStart = forceStart || isContinuousRunning;
		boolean pending = false;

		if (needStart && foreground) {
			Intent serviceIntent = buildServiceIntent(parameters, false);

			if (Settings.getInstance().getLogLevel().isMediumOrAbove())
				Log.d("BridgeJobService", String.format("Starting Service with Action %s", serviceIntent.getAction()));

			try {
				startService(serviceIntent);
				// The timeout is queued only after startService returns, so a start that throws
				// leaves pending false and the job ends at once.
				scheduleTimeout(parameters);
				pending = true;
			}
			catch (Exception ex) {
				ARLabsApp.getInstance().reportDeviceState();

				String action = parameters.getExtras().getString("IntentAction");
				String msg = String.format(Locale.US, "Failed startService Action %s%s was refused", (forceStart ? "forcibly " : ""), action);
				Log.e("BridgeJobService", msg);
				Log.e("BridgeJobService", ex.toString());
				FirebaseCrashlytics.getInstance().log(msg);
				FirebaseCrashlytics.getInstance().recordException(new Exception("startService FAIL"));
			}
		}
		else {
			String action = parameters.getExtras().getString("IntentAction");

			// Only a start that was needed but not allowed is reported as an event; a start that
			// was not needed is just logged at high log level.
			if (needStart && !foreground) {
				ARLabsApp.getInstance().reportDeviceState();
				ARLabsApp.getInstance().createEvent(logTag)
						.addIndexedParam("event_type", "STARTSERVICE")
						.addParam("IntentAction", action)
						.send();
				FirebaseCrashlytics.getInstance().recordException(new Exception("Can't do startService"));
			}
			if (Settings.getInstance().getLogLevel().isHigh())
				Log.d("BridgeJobService", String.format("Service with Action %s Not Started [IsForeground=%s, CanForeground=%s]", action, (BarometerService.isServiceForeground() ? "true" : "false"), (hasAnyPermission ? "true" : "false")));
		}

		// Returning true keeps the job active until jobFinished is called; a job that started
		// nothing is finished at once.
		return pending;
	}

	@Override
	public boolean onStopJob(JobParameters parameters) {
		// False asks the scheduler not to retry a job stopped early.
		return false;
	}

	private void scheduleTimeout(JobParameters parameters) {
		// The message carries this job's parameters, so the handler finishes exactly this job.
		Message message = Message.obtain(this.handler, 6001, parameters);
		this.handler.sendMessageDelayed(message, 2000L);
	}

	public static void cancelIntent(String action) {
		// Uses the same id as scheduleRequest, so it cancels the job scheduled for this action.
		int id = actionId(action);
		getScheduler().cancel(id);

		if (Settings.getInstance().getLogLevel().isMediumOrAbove())
			Log.d("BridgeJobService", String.format("Cancel Intent with Action %s", action));
	}

	public static boolean scheduleForcedDelayed(String action, long delay) {
		return BridgeJobService.scheduleRequest(new JobRequest(action).withForce().withDelay(delay));
	}

	public static boolean scheduleForced(String action) {
		return BridgeJobService.scheduleRequest(new JobRequest(action).withForce());
	}

	public static boolean scheduleDelayed(String action, long delay) {
		return BridgeJobService.scheduleRequest(new JobRequest(action).withDelay(delay));
	}

	public static boolean schedule(String action) {
		return BridgeJobService.scheduleRequest(new JobRequest(action));
	}

	public static boolean scheduleWithExtras(String action, Bundle extras) {
		return BridgeJobService.scheduleRequest(new JobRequest(action, extras));
	}

	public static boolean isForeground(Intent intent) {
		return intent.getBooleanExtra("IntentForeground", false);
	}

	/**
	 * Returns false only when the scheduler answers RESULT_FAILURE; callers such as the receivers
	 * then start the service directly.
	 */
	public static boolean scheduleRequest(JobRequest request) {
		Context context = ARLabsApp.getAppContext();

		ComponentName ser = new ComponentName(context, BridgeJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(actionId(request.action), ser);

		// A delay of 0 or less sets no minimum latency, so the job may run at once.
		if (request.delayMillis > 0) {
			builder.setMinimumLatency(request.delayMillis);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Expedited only for forced requests with no delay, since an expedited job may not
			// carry a minimum latency.
			builder.setExpedited(request.forced && request.delayMillis == 0);
		}

		PersistableBundle extras = new PersistableBundle();
		extras.putString("IntentAction", request.action);
		extras.putInt("ForceStart", request.forced ? 1 : 0);
		if (request.extras != null) {
			// The app class loader lets parcelable contents such as a Location be unpacked later
			// from the bundle.
			request.extras.setClassLoader(ARLabsApp.getAppContext().getClassLoader());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setTransientExtras(request.extras);
			}
			else {
				// transient extras are not available: store a persistable copy
				extras.putPersistableBundle("IntentExtras", BatteryUtils.toPersistableBundle(request.extras));
			}
		}
		builder.setExtras(extras);
		// A job with the same id replaces the one already scheduled.
		int schedResult = getScheduler().schedule(builder.build());
		if (schedResult == JobScheduler.RESULT_FAILURE) {
			String msgText = (request.forced ? "forcibly " : "");
			msgText = String.format(Locale.US, "ScheduleIntent %swith Action %s %s was refused", msgText, request.action, (request.delayMillis > 0 ? String.format(Locale.US, "delayed of %d sec", request.delayMillis) : "immediatelly"));
			Log.e("BridgeJobService", msgText);
			FirebaseCrashlytics.getInstance().log(msgText);
			FirebaseCrashlytics.getInstance().recordException(new Exception("scheduleIntent FAIL"));
			return false;
		}

		if (Settings.getInstance().getLogLevel().isMediumOrAbove()) {
			String msgText = (request.forced ? "forcibly " : "");
			Log.d("BridgeJobService", String.format("ScheduleIntent %swith Action %s %s", msgText, request.action, (request.delayMillis > 0 ? String.format(Locale.US, "delayed of %d sec", request.delayMillis) : "immediatelly")));
		}
		return true;
	}

	private static int actionId(String action) {
		// The id depends only on the action text, so equal actions always map to the same job.
		return action.hashCode();
	}

	private static JobScheduler getScheduler() {
		if (jobScheduler == null)
			jobScheduler = (JobScheduler) ARLabsApp.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		return jobScheduler;
	}

	private Intent buildServiceIntent(JobParameters parameters, boolean foreground) {
		Intent serviceIntent = new Intent(ARLabsApp.getAppContext(), BarometerService.class);
		PersistableBundle extras = parameters.getExtras();
		serviceIntent.setAction(extras.getString("IntentAction"));
		// onStartJob always passes false here; BarometerService can read the value through
		// isForeground.
		serviceIntent.putExtra("IntentForeground", foreground);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Bundle transExtras = parameters.getTransientExtras();
			serviceIntent.putExtras(transExtras);
		}
		else {
			PersistableBundle intentExtras = extras.getPersistableBundle("IntentExtras");
			if (intentExtras != null) {
				serviceIntent.putExtras(BatteryUtils.toBundle(intentExtras));
			}
		}
		return serviceIntent;
	}

	public static void noop() {}

	/**
	 * Request options read by scheduleRequest; withDelay and withForce return this so calls can be
	 * chained.
	 */
	public static class JobRequest  {
		String action;
		Bundle extras = null;
		boolean forced = false;
		/**
		 * Milliseconds, passed to setMinimumLatency.
		 */
		long delayMillis = 0;

		public JobRequest(String action) {
			this.action = action;
		}

		public JobRequest withDelay(long delayMillis) {
			this.delayMillis = delayMillis;
			return this;
		}

		public JobRequest withForce() {
			this.forced = true;
			return this;
		}

		public JobRequest(String action, Bundle extras) {
			this.action = action;
			this.extras = extras;
		}
	}
}
