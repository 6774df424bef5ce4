/*
 * Stand-in for Google Analytics v2 for Android, which no registry here serves: only the members
 * the app calls. It sends nothing; each hit goes to the Android log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	static final String LOG_TAG = "GoogleAnalytics";

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setDebug(boolean debug) {
		Log.d(LOG_TAG, "debug " + debug);
	}
}
