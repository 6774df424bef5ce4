package com.dramero.advframework.util;

import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile {

	private static final String LOG_TAG = DownloadFile.class.getSimpleName();

	/**
	 * Downloads url into tempDir first, so a broken download never replaces target, then moves it
	 * to target, making target's folders. Errors are only logged.
	 */
	public static void download(String url, File target, File tempDir) {
		File tempFile = new File(tempDir, target.getName());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setUseCaches(false);
			InputStream in = connection.getInputStream();
			FileUtils.copyInputStreamToFile(in, tempFile);
			connection.disconnect();

			FileUtils.deleteQuietly(target);
			FileUtils.forceMkdirParent(target);
			FileUtils.moveFile(tempFile, target);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error downloading " + url + ": " + e.getMessage());
			FileUtils.deleteQuietly(tempFile);
		}
	}
}
