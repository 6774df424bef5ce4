package com.dramero.advframework.tracking;

import android.os.AsyncTask;

import java.util.Map;

/**
 * Commits a measurement to OEWAHelper's tracker off the UI thread.
 */
public class CommitTask extends AsyncTask<Map<String, Object>, Void, Void> {

	@Override
	protected Void doInBackground(Map<String, Object>... commits) {
		for (Map<String, Object> commit : commits) {
			OEWAHelper.singleton.springOewa.commit(commit);
		}
		return null;
	}
}
