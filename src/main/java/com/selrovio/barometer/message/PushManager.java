/*
 * Holds one lazily created push provider. start creates it on the first call and subscribes on
 * every call; before then the getters return "NONE" and null.
 */
package com.selrovio.barometer.message;

public class PushManager {
	private static PushProvider provider = null;

	public static String getProviderName() {
		return provider != null ? provider.getName() : "NONE";
	}

	public static String getProviderToken() {
		return provider != null ? provider.getToken() : null;
	}

	public static void start() {
		if (provider == null) {
			provider = new FcmService();
		}
		provider.subscribe();
	}
}
