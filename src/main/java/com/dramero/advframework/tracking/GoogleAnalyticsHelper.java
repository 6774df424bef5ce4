/*
 * Wraps one shared Google Analytics tracker: init builds it once from the application context and
 * a tracking id, and trackPageViewIfActivated sends page views through it when the app config
 * enables tracking.
 */
package com.dramero.advframework.tracking;

import android.content.Context;
import android.util.Log;

import com.dramero.advframework.FrameworkAppConfig;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsHelper {

	private static GoogleAnalyticsHelper singleton = null;
	
	private static String LOG_TAG = GoogleAnalyticsHelper.class.getSimpleName();
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	

	/**
	 * Setup runs only on the first call, and later calls just report whether a tracker exists; if
	 * an exception comes before the tracker is assigned, the helper is never rebuilt and this
	 * keeps returning false.
	 */
	public static boolean init(Context ctx, String gaId)
	{
		if (singleton == null) {
			try {
				singleton = new GoogleAnalyticsHelper();
				singleton.mGaInstance = GoogleAnalytics.getInstance(ctx.getApplicationContext());
				singleton.mGaTracker = singleton.mGaInstance.getTracker(gaId);
				GAServiceManager.getInstance().setDispatchPeriod(10);
				singleton.mGaInstance.setDebug(false);
			} catch (Exception e) {
				Log.e(LOG_TAG, "problem initializing Google Analytics: " + e.getMessage());
			}
		}
		return  (singleton != null && singleton.mGaTracker != null); 
	}
	
	public static void trackPageViewIfActivated(String urlPath)
	{
		// With tracking enabled, init must already have built the tracker, as it is used here
		// without a check; null or empty paths are ignored.
		if (FrameworkAppConfig.useGoogleAnalyticsTracking && urlPath != null && urlPath.length()>0) {
			singleton.mGaTracker.sendView(urlPath);
            Log.d(LOG_TAG, "Google Analytics Event: " + urlPath);
		}
	}
	
}
