/*
 * Process-wide publish/subscribe hub. addListener stores each listener behind a weak reference.
 * dispatch calls every still-reachable listener synchronously on the caller's thread and drops
 * cleared references as it walks the list. removeListener deletes the first entry for that
 * listener. Every list access locks the list itself.
 */
package com.selrovio.barometer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class EventNotifier {

	public enum Event {
		Settings_Reload,
		Settings_RemoteConfigUpdate,
		UserLevel_Change,
		ProPrice_Change,
		Offline_Change,
		ConsentStatus_Change,
		ConsentOptions_Change,
		Calibration,
		PressureStats_Load,
		PurchaseAvailable
	}

	public interface Listener {
		void onEvent(Event event);
	}

	/**
	 * Only weak references are held, so a caller must keep its own strong reference, or its
	 * listener may be collected and stop receiving events.
	 */
	private ArrayList<WeakReference<Listener>> listeners = new ArrayList<>();

	EventNotifier() {}

	private static volatile EventNotifier instance = null;
	public static EventNotifier getInstance() {
		if (instance == null) {
			synchronized (EventNotifier.class) {
				if (instance == null) {
					instance = new EventNotifier();
				}
			}
		}
		return instance;
	}

	public void dispatch(Event event) {
		synchronized (listeners) {
			Iterator<WeakReference<Listener>> i = listeners.iterator();
			while (i.hasNext()) {
				Listener subscriber = i.next().get();
				if (subscriber == null) {
					i.remove();
				} else {
					subscriber.onEvent(event);
				}
			}
		}
	}

	public void addListener(Listener subscriber) {
		synchronized (listeners) {
			listeners.add(new WeakReference<>(subscriber));
		}
	}

	public void removeListener(Listener subscriber) {
		synchronized (listeners) {
			Iterator<WeakReference<Listener>> i = listeners.iterator();
			while (i.hasNext()) {
				WeakReference<Listener> ref = i.next();
				if (ref.get() == subscriber) {
					i.remove();
					break;
				}
			}
		}
	}
}
