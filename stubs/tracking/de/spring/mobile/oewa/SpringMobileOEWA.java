/*
 * Stand-in for the OEWA measurement library, which no registry here serves: only the members the
 * app calls. It sends nothing; each commit goes to the Android log.
 */
package de.spring.mobile.oewa;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobileOEWA {

	private static final String LOG_TAG = "SpringMobileOEWA";

	private final String site;
	private final String application;

	public SpringMobileOEWA(String site, String application, Context context) {
		this.site = site;
		this.application = application;
	}

	public void commit(Map<String, Object> measurement) {
		Log.i(LOG_TAG, site + "/" + application + " commit: " + measurement);
	}

	public void setDebug(boolean debug) {
		Log.d(LOG_TAG, "debug " + debug);
	}
}
