/*
 * Posts the app's notifications through the system NotificationManager under two ids: 1 for the
 * ongoing status notification and 3 for push messages. The constructor registers three channels on
 * API 26 and later. refreshType derives a NotificationType from Settings, Status and the service
 * mode and keeps it in currentType. updateNotification and createForegroundNotification both run
 * refreshType first and then use that type to post, replace or cancel id 1, with buildNotification
 * turning a type into a Notification.
 */
package com.selrovio.barometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.selrovio.utils.ARLabsApp;

import java.util.AbstractCollection;

public class NotificationCenter {

	public static final String CHANNEL_ID_FCM = "Channel_FCM";
	public static final String CHANNEL_ID_BAROMETER = "Channel_Barometer";
	public static final String CHANNEL_ID_CSV_EXPORT = "Channel_ExportedCSV";

	/**
	 * Removes id 3, the id showFcmNotification posts under, so only the latest push message is
	 * affected.
	 */
	public static void cancelNotification() {
		NotificationManager m = (NotificationManager)ARLabsApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		m.cancel(3);
	}

	public enum NotificationType {
		UNKNOWN,
		NONE,
		SIMPLE,
		WARNING_NOT_ACCURATE,
		WARNING_NO_PRESSURE;

		/**
		 * Only SIMPLE and WARNING_NO_PRESSURE are posted by updateNotification;
		 * WARNING_NOT_ACCURATE returns false here, so it cancels id 1 just like NONE.
		 */
		boolean showsAlert() {
			return (this == SIMPLE || this == WARNING_NO_PRESSURE);
		}
	}

	NotificationManager notificationManager;
	/**
	 * Starts as UNKNOWN, a value refreshType never produces, so the first refreshType call always
	 * reports a change.
	 */
	NotificationType currentType = NotificationType.UNKNOWN;

	NotificationCenter(Context context) {
		notificationManager = (NotificationManager)ARLabsApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			Resources r = context.getResources();
			NotificationManager m = ARLabsApp.getAppContext().getSystemService(NotificationManager.class);

			String channelName = r.getString(R.string.notification_channel_barometer_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = NotificationChannelFactory.createChannel(CHANNEL_ID_BAROMETER, channelName, importance);
			mChannel.setDescription(channelName);
			mChannel.setShowBadge(false);
			// A null sound makes this channel silent. A channel id that already exists keeps the
			// sound and importance it was first created with, so edits here only apply where the
			// channel does not exist yet.
			mChannel.setSound(null, null);
			m.createNotificationChannel(mChannel);

			channelName = r.getString(R.string.notification_channel_fcm_name);
			importance = NotificationManager.IMPORTANCE_DEFAULT;
			mChannel = NotificationChannelFactory.createChannel(CHANNEL_ID_FCM, channelName, importance);
			mChannel.setDescription(channelName);
			mChannel.setShowBadge(true);
			m.createNotificationChannel(mChannel);

			channelName = r.getString(R.string.notification_channel_csv_export_name);
			importance = NotificationManager.IMPORTANCE_LOW;
			mChannel = NotificationChannelFactory.createChannel(CHANNEL_ID_CSV_EXPORT, channelName, importance);
			mChannel.setDescription(channelName);
			mChannel.setShowBadge(true);
			m.createNotificationChannel(mChannel);
		}
	}

	// retrieve current foreground notification or build a new one for this type
    public Notification createForegroundNotification(BarometerService.Mode mode) {
        // On API 23 and later, an active id-1 notification is returned as is, without calling
        // refreshType. Older versions cannot list active notifications, so they always rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification sn : notificationManager.getActiveNotifications()) {
                if (sn.getId() == 1) {
                    return sn.getNotification();
                }
            }
        }
        refreshType(mode);
        // Types that showsAlert rejects (NONE, WARNING_NOT_ACCURATE) fall back to SIMPLE, so a
        // non-null notification is always built and posted; buildNotification returns null for
        // NONE.
        Notification n = buildNotificationFor(currentType.showsAlert() ? currentType : NotificationType.SIMPLE);
        notificationManager.notify(1, n);
        return n;
    }

    Notification buildNotificationFor(NotificationType type) {
        return NotificationCenter.buildNotification(ARLabsApp.getAppContext(), type);
    }

	void onServiceStateChanged(BarometerService.Mode mode, boolean isMeasuring2brs, boolean integratorEnabled) {
	}

	public void updateNotification(BarometerService.Mode mode) {
		// Nothing is reposted unless the type changed, so repeated calls in the same state leave
		// id 1 alone.
		if (!refreshType(mode)) {
            return;
        }
        if (currentType.showsAlert()) {
            notificationManager.notify(1, buildNotificationFor(currentType));
        } else {
            notificationManager.cancel(1);
        }
	}

	boolean refreshType(BarometerService.Mode mode) {
		Settings settings = Settings.getInstance();
		Status status = Status.getInstance();

		NotificationType newType = NotificationType.UNKNOWN;
		// A status notification is wanted when a barometer exists with offline sensing enabled,
		// when any widget exists with a valid period, or while the mode is measuring. Otherwise
		// the type is NONE and updateNotification cancels id 1.
		if ((status.hasBarometer() && settings.isSensorOfflineEnabled())
				|| (BarometerService.getServiceStatus().anyWidget && settings.isWidgetPeriodValid())
				|| mode.isMeasuring()) {

			if (status.mWarnings.isEmpty()) {
				newType = NotificationType.SIMPLE;
			} else {
				// retainAll narrows the critical list to warnings that are also current and also
				// barometric. Example: if the current warnings are {W} and W is critical and
				// barometric, {W} is left and the type is WARNING_NO_PRESSURE. If W is barometric
				// but not critical, the set empties and the type is WARNING_NOT_ACCURATE.
				AbstractCollection<Status.Warning> criticalWarnings = Status.Warning.getCriticalWarnings();
				criticalWarnings.retainAll(status.mWarnings);
				criticalWarnings.retainAll(Status.Warning.getBarometricWarnings());
				if (criticalWarnings.isEmpty()) {
					newType = NotificationType.WARNING_NOT_ACCURATE;
				} else {
					newType = NotificationType.WARNING_NO_PRESSURE;
				}
			}

		} else {
			newType = NotificationType.NONE;
		}

		boolean changed = (newType != currentType);
		currentType = newType;
		return changed;
	}

	/**
	 * Returns null for UNKNOWN and NONE. The callers shown only pass SIMPLE or a type whose
	 * showsAlert is true, so they never receive null.
	 */
	static Notification buildNotification(Context context, NotificationType type) {

		NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID_BAROMETER);

		Resources resources = context.getResources();
		switch (type) {
			case UNKNOWN:
			case NONE:
			default:
				return null;

			case SIMPLE:
				b.setSmallIcon(R.drawable.ic_notify_main);
				b.setContentTitle(resources.getString(R.string.app_name));
				break;

			case WARNING_NOT_ACCURATE:
				b.setSmallIcon(R.drawable.ic_notify_main);
				b.setContentTitle(resources.getString(R.string.app_name));
				b.setContentText(resources.getString(R.string.barometer_warning_not_accurate));
				break;

			case WARNING_NO_PRESSURE:
				b.setSmallIcon(R.drawable.ic_notify_main);
				b.setContentTitle(resources.getString(R.string.app_name));
				b.setContentText(resources.getString(R.string.no_acceleration_sensor));
				b.setSubText(resources.getString(R.string.no_acceleration_sensor));
				// Red ARGB light, blinking 100 ms on and 20000 ms off. On API 26 and later the
				// channel decides lights instead.
				b.setLights(0xFFFF0000, 100, 20000);
				break;
		}
		b.setAutoCancel(false);
		b.setOngoing(true);
		b.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

		// Priority only matters below API 26; later versions use the channel importance.
		b.setPriority(Notification.PRIORITY_HIGH);
		b.setCategory(Notification.CATEGORY_SERVICE);
		// After the first post, each update of the same id stays silent.
		b.setOnlyAlertOnce(true);

		// prepare Main activity launch intent
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setComponent(new ComponentName(context.getApplicationContext(), MainActivity.class));
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// This and the push notification both use request code 0 with equal intents, so they share
		// one PendingIntent. FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE keeps receivers
		// from changing it.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		b.setContentIntent(resultPendingIntent);

		return b.build();
	}

    /**
     * Posts under id 3, so each push message replaces the previous one. It plays the default
     * notification sound and is dismissed when tapped.
     */
    public static void showFcmNotification(String title, String message) {
        Context context = BarometerApp.getAppContext();

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setComponent(new ComponentName(context.getApplicationContext(), MainActivity.class));
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER) ;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), NotificationCenter.CHANNEL_ID_FCM)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notify_main)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) ARLabsApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, notification);
    }

}
