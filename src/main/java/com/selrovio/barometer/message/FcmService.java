/*
 * Receives Firebase Cloud Messaging pushes and serves as the push provider. subscribe joins the
 * "installed" topic, in debug mode adds or removes the "not_pro" topic by user level, and fetches
 * the registration token once into a static field that onNewToken also replaces. Each incoming
 * message is parsed and dropped if it has expired or falls outside the app's version range.
 * Otherwise it is stored, shown as a notification and logged under an event name chosen from its
 * flags.
 */
package com.selrovio.barometer.message;

import android.util.Log;

import com.selrovio.barometer.BarometerAppCommon;
import com.selrovio.barometer.NotificationCenter;
import com.selrovio.barometer.Settings;
import com.selrovio.utils.ARLabsApp;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService implements PushProvider {
	/**
	 * Static, so the token is shared by every instance, including the one PushManager creates with
	 * new.
	 */
	private static String token = null;

	public FcmService() {
		super();
	}

	@Override
	public String getName() {
		return "FCM";
	}

	@Override
	public void subscribe() {
		FirebaseMessaging messaging = FirebaseMessaging.getInstance();
		messaging.subscribeToTopic("installed");

		if (BarometerAppCommon.DEBUG_MODE) {
			if (Settings.getInstance().getUserLevel().isProOrLicensed())
				messaging.unsubscribeFromTopic("not_pro");
			else
				messaging.subscribeToTopic("not_pro");
		}

		// Fetched only when nothing is cached. A fetch that yields no token leaves the field null,
		// so the next subscribe tries again.
		if (token == null) {
			messaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					try {
						if (task.isComplete()) {
							// getResult throws when the task failed; that exception is caught
							// below and reported.
							token = task.getResult();

							if (token != null) {
								Log.d("FcmService", "Token received");
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(ex);
					}
				}
			});
		}
	}

	@Override
	public String getToken() {
		return token;
	}


	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		PushMessage message = new FcmPushMessage(remoteMessage);

		if (message.isExpired())
			return;

		if (!message.isVersionInRange())
			return;

		// Storing happens only after both the expiry check and the version check pass.
		message.storeMessage();

		NotificationCenter.showFcmNotification(message.title, message.notification);

		String evt;
		// pro is checked first, so a message carrying both flags logs PromoNotified.
		if (message.pro)
			evt = "PromoNotified";
		else if (message.promo)
			evt = "VersionWarnNotified";
		else
			evt = "MessageNotified";

		ARLabsApp.getInstance().logEvent("Log_FcmService", evt);
		Log.d("FcmService", evt);
	}

	static class FcmPushMessage extends PushMessage {
		FcmPushMessage(RemoteMessage remoteMessage) {
			Map<String, String> data = remoteMessage.getData();
			parseData(data);

			long ttl = remoteMessage.getTtl();
			// TTL is in seconds and sent time in milliseconds, e.g. sent at 1,000,000 with ttl 60
			// gives 1,060,000. A ttl of 0 keeps expirationTime at 0, which isExpired treats as
			// never expiring.
			if (ttl != 0) {
				expirationTime = remoteMessage.getSentTime() + (ttl * 1000);
			}
		}
	}

	@Override
	public void onNewToken(String newToken) {
		super.onNewToken(newToken);
		token = newToken;

		if (token != null) {
			Log.d("FcmService", "FCM Token received");
		}
	}
}
