package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics v3's tracker (an analytics service that can't be had here): one
 * per app; it keeps the fields set on it and sends each hit, those fields with the hit's own, to
 * the log.
 */
public class EasyTracker {

	private static EasyTracker instance;
	private final Map<String, String> fields = new TreeMap<String, String>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(fields);
		hit.putAll(params);
		// Only logs the merged hit, unlike the real tracker, which dispatches hits to Google
		// Analytics.
		Log.i("EasyTracker", "hit " + hit);
	}
}
