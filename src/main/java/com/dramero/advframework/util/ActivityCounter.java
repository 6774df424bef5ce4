/*
 * Counts started and created activities in one process-wide instance and deletes the temporary
 * media directory once the last created activity is destroyed. The counts stay right only if each
 * activity calls the start/stop and create/destroy pairs.
 */
package com.dramero.advframework.util;

import android.content.Context;
import android.util.Log;

import com.dramero.advframework.FrameworkAppConfig;

import org.apache.commons.io.FileUtils;

public class ActivityCounter {
	 
	private int activityInForegroundCounter = 0;
	private int activityAliveCounter = 0;
	public static ActivityCounter instance = null;
	private String LOG_TAG = ActivityCounter.class.getName();
	
    private Context applicationContext;
	
	private ActivityCounter() {
	}
	
	/**
	 * Dropping the instance makes the next getInstance start both counters from zero.
	 */
	public static void reset(){
		ActivityCounter.instance = null;
	}
	
	public static ActivityCounter getInstance(Context ctx) {
		if (instance == null) {
			instance = new ActivityCounter();
			// Only the application context is kept, so the shared instance holds no reference to
			// an activity.
			instance.applicationContext = ctx.getApplicationContext();
		}
		return instance;
	}
	
	public void onStartActivity(){
		activityInForegroundCounter++;
	}
	
	public void onStopActivity() {
		activityInForegroundCounter--;
	}
	
	public void onCreateActivity() {
		activityAliveCounter++; 
	}
	
	public void onDestroyActivity() {
		activityAliveCounter--; 
		// The test is "at or below zero", so extra destroy calls still trigger cleanup; a failed
		// delete is only logged.
		if (activityAliveCounter <= 0) { // delete temp data
			try {
				Log.i(LOG_TAG, "Removing temporary files");
				FileUtils.deleteDirectory(FrameworkAppConfig.getMediaDirFile(applicationContext, null));
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error removing temporary files: " + e.getMessage());
			}
		}
	}
}
