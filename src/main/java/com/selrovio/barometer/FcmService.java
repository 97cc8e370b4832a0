/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a PendingNotification.
 * The notification is written to a private SharedPreferences file and shown at once. Static state
 * tracks the messaging token, which updateSubscriptions fetches when unknown and onNewToken
 * overwrites. updateSubscriptions also sets topic subscriptions from the pro status. A stored
 * notification can later be read back with loadStored, which discards expired entries, or dropped
 * with clearStored.
 */
package com.selrovio.barometer;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class FcmService extends FirebaseMessagingService {
	private static String fcmToken;

	/**
	 * Always subscribes to "installed". The "not_pro" topic is touched only when pro upgrades are
	 * enabled. The token arrives asynchronously, so getToken can return null until the listener
	 * fires.
	 */
	static void updateSubscriptions() {
		FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
		firebaseMessaging.subscribeToTopic("installed");
		if (BarometerApp.proUpgradeEnabled) {
			if (Settings.getInstance().getStatus().isPro()) {
				firebaseMessaging.unsubscribeFromTopic("not_pro");
			} else {
				firebaseMessaging.subscribeToTopic("not_pro");
			}
		}
		if (fcmToken == null) {
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					if (instanceIdResult != null) {
						fcmToken = instanceIdResult.getToken();
					}
				}
			});
		}
	}

	static String getToken() {
		return fcmToken;
	}

	// Looks up the language-specific value first, then falls back to the plain key
	static private String getLocalizedData(RemoteMessage message, String identifier) {
		// For language "de" and identifier "title", the key "title-de" is tried before "title".
		// English skips the suffixed lookup.
		String language = Locale.getDefault().getLanguage();

		String text = null;
		if (language.compareTo("en") != 0) {
			String key = identifier + "-" + language;
			text = message.getData().get(key);
		}
		if (text == null) {
			text = message.getData().get(identifier);
		}
		return text;
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);

		// The message is saved before it is shown, so it can still be read back through loadStored
		// afterwards.
		PendingNotification pendingNotification = new PendingNotification(message);
		pendingNotification.save();
		NotificationCenter.showNotification(pendingNotification.title, pendingNotification.notification);
		BarometerApp.getAnalytics().trackEvent("Log_FcmService", pendingNotification.proPromo ? "PromoNotified" : "MessageNotified");
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		fcmToken = s;
	}

	static class PendingNotification {
		/**
		 * Zero means the message never expires.
		 */
		public long expirationTime = 0;
		public String title;
		public String body;
		public String notification;
		public boolean proPromo;

		/**
		 * Used only by loadStored, which fills the fields from preferences.
		 */
		private PendingNotification() { }

		PendingNotification(RemoteMessage remoteMessage) {
			title = getLocalizedData(remoteMessage, "title");
			notification = getLocalizedData(remoteMessage, "notification");
			body = getLocalizedData(remoteMessage, "body");

			// Each of body and notification stands in for the other when it is missing. Both stay
			// null only if the message has neither.
			if (body == null) {
				body = notification;
			} else if (notification == null) {
				notification = body;
			}

			long timeToLive = remoteMessage.getTtl();
			if (timeToLive != 0) {
				// TTL is in seconds and sent time is in milliseconds. A message sent at 1,000,000
				// ms with a TTL of 60 expires at 1,060,000 ms.
				expirationTime = remoteMessage.getSentTime() + timeToLive * 1000;
			}
			String value = remoteMessage.getData().get("pro");
			// Only the exact string "1" marks a promo.
			proPromo = (value != null && value.compareTo("1") == 0);
		}

		public boolean isExpired() {
			long currentTime = System.currentTimeMillis();
			return expirationTime > 0 && expirationTime < currentTime;
		}

		/**
		 * Only the flag is reset. The other keys remain but are ignored while the flag is false.
		 */
		public static void clearStored() {
			SharedPreferences prefs = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.fcm-message", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("message", false);
			editor.apply();
		}

		// Loads the pending notification from shared preferences
		public static PendingNotification loadStored() {
			SharedPreferences prefs = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.fcm-message", MODE_PRIVATE);
			if (prefs.getBoolean("message", false)) {
				PendingNotification result = new PendingNotification();

				// Missing keys fall back to empty strings rather than null.
				result.title = prefs.getString("title", "");
				result.body = prefs.getString("body", "");
				result.notification = prefs.getString("notification", "");
				result.expirationTime = prefs.getLong("expiration-time", 0);
				result.proPromo = prefs.getBoolean("pro-promo", false);

				// An expired entry also clears the flag, so later calls return null without
				// re-reading the fields.
				if (result.isExpired()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("message", false);
					editor.apply();
					return null;
				}
				return result;
			} else {
				return null;
			}
		}

		/**
		 * A single slot is overwritten, so the newest message replaces any earlier one. apply()
		 * writes asynchronously.
		 */
		public void save() {
			SharedPreferences prefs = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.fcm-message", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("message", true);
			editor.putString("title", title);
			editor.putString("body", body);
			editor.putString("notification", notification);
			editor.putLong("expiration-time", expirationTime);
			editor.putBoolean("pro-promo", proPromo);
			editor.apply();
		}
	}
}
