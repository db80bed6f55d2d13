/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics): send writes the tracker's own
 * fields with the hit's to the Android log under TAG, so a run can read what was sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	public static final String TAG = "Analytics";

	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		fields.put("tid", trackingId);
	}

	public void setScreenName(String screenName) {
		fields.put("cd", screenName);
	}

	public void setAppName(String appName) {
		fields.put("an", appName);
	}

	public void setAppVersion(String appVersion) {
		fields.put("av", appVersion);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new TreeMap<String, String>(fields);
		sent.putAll(hit);
		Log.i(TAG, sent.toString());
	}
}
