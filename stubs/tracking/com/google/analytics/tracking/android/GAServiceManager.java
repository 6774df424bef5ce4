/*
 * Stand-in for the Google Analytics v2 dispatcher: there is no queue, so the period is only
 * logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setDispatchPeriod(int dispatchPeriodInSeconds) {
		Log.d(GoogleAnalytics.LOG_TAG, "dispatch period " + dispatchPeriodInSeconds + "s");
	}
}
