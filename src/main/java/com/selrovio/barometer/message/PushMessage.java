/*
 * Holds a push message with localized texts, an expiry time and a range of app version codes, and
 * keeps one such message in a private shared-preferences file. parseData fills the fields from a
 * push payload and storeMessage writes them with the "message" flag set. loadStored reads them
 * back only while that flag is set, and clears the flag when the stored message has expired or no
 * longer fits the version. clearStored clears only the flag and leaves the other keys.
 */
package com.selrovio.barometer.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrovio.utils.ARLabsApp;

import java.util.Locale;
import java.util.Map;

public class PushMessage {
	public String title, body, notification;
	/**
	 * Epoch milliseconds; 0 means no expiry.
	 */
	public long expirationTime = 0;
	public boolean pro;
	public boolean promo = false;
	/**
	 * minVersion and maxVersion are inclusive bounds, and the defaults accept every version.
	 */
	public int minVersion = 0;
	public int maxVersion = Integer.MAX_VALUE;
	public boolean keep = false;

	/**
	 * Returns null when nothing is stored or the stored message is stale; a stale one is flagged
	 * off, so later calls skip it.
	 */
	public static PushMessage loadStored() {
		SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.altimeter.push-message", Context.MODE_PRIVATE);
		boolean hasMessage = prefs.getBoolean("message", false);

		if (hasMessage) {
			PushMessage message = new PushMessage();

			message.title = prefs.getString("title", "");
			message.body = prefs.getString("body", "");
			message.notification = prefs.getString("notification", "");
			message.expirationTime = prefs.getLong("expiration-time", 0);
			message.pro = prefs.getBoolean("pro-promo", false);
			message.promo = prefs.getBoolean("promo", false);
			// The stored key "update" holds minVersion, while in the push payload "update" sets
			// promo.
			message.minVersion = prefs.getInt("update", 0);
			message.maxVersion = prefs.getInt("max_ver", Integer.MAX_VALUE);
			message.keep = prefs.getBoolean("keep", false);

			if (!message.isExpired() && message.isVersionInRange())
				return message;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("message", false);
			editor.apply();
		}

		return null;
	}

	public static void clearStored() {
		SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.altimeter.push-message", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("message", false);
		editor.apply();
	}

	public boolean isExpired() {
		long currentTime = System.currentTimeMillis();
		// E.g. expirationTime 0 is never expired, and 5000 against a current time of 6000 is
		// expired.
		return expirationTime > 0 && expirationTime < currentTime;
	}

	public boolean isVersionInRange() {
		long version = ARLabsApp.getVersionCode();
		return version >= minVersion && version <= maxVersion;
	}

	public void storeMessage() {
		SharedPreferences prefs = ARLabsApp.getAppContext().getSharedPreferences("com.arlabs-mobile.altimeter.push-message", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("message", true);
		editor.putString("title", title);
		editor.putString("body", body);
		editor.putString("notification", notification);
		editor.putLong("expiration-time", expirationTime);
		editor.putBoolean("pro-promo", pro);
		editor.putBoolean("promo", promo);
		editor.putInt("update", minVersion);
		editor.putInt("max_ver", maxVersion);
		editor.putBoolean("keep", keep);
		editor.apply();
	}

	private static String localize(Map<String, String> data, String key) {
		final String lang = Locale.getDefault().getLanguage();
		String result = null;

		// A non-English default language first tries "key-lang", e.g. "title-de", then falls back
		// to the plain key. English always uses the plain key, and the result is null if neither
		// key exists.
		if (lang.compareTo("en") != 0)
			result = data.get(key + '-' + lang);

		if (result == null)
			result = data.get(key);

		return result;
	}

	void parseData(Map<String, String> data) {
		title = localize(data, "title");
		notification = localize(data, "notification");
		body = localize(data, "body");
		// When only one of body and notification exists it is copied to the other; if both are
		// missing both stay null.
		if (body == null) {
			body = notification;
		} else if (notification == null) {
			notification = body;
		}

		String proPromo = data.get("pro");
		// Flags are true only for the exact text "1", so "true" or "01" give false.
		pro = proPromo != null && proPromo.compareTo("1") == 0;

		String promoText = data.get("update");
		promo = promoText != null && promoText.compareTo("1") == 0;

		String minVersionText = data.get("min_ver");
		String maxVersionText = data.get("max_ver");
		// A missing or unparsable bound keeps its current value, which on a new object is 0 or
		// Integer.MAX_VALUE.
		if (minVersionText != null) {
			try {
				minVersion = Integer.parseInt(minVersionText);
			} catch (NumberFormatException e) { // use default
			}
		}
		if (maxVersionText != null) {
			try {
				maxVersion = Integer.parseInt(maxVersionText);
			} catch (NumberFormatException e) { // use default
			}
		}

		String keepData = data.get("keep");
		keep = keepData != null && keepData.compareTo("1") == 0;
	}
}
