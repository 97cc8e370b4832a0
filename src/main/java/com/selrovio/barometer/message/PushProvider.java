/*
 * Contract for a push backend: a display name, topic subscription and the current token, which may
 * be null.
 */
package com.selrovio.barometer.message;

interface PushProvider {
	String getName();
	void subscribe();
	String getToken();
}
