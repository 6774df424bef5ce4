/*
 * Stand-in for the Google Analytics v2 tracker: it sends nothing and writes each view to the
 * Android log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String appScreen) {
		Log.i(GoogleAnalytics.LOG_TAG, trackingId + " view: " + appScreen);
	}
}
