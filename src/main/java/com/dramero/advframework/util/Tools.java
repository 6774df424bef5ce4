package com.dramero.advframework.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.IOException;

public class Tools {

	private static final String LOG_TAG = Tools.class.getSimpleName();

	/**
	 * Action bar icons are 32dp square.
	 */
	private static final int ACTION_BAR_ICON_SIZE_DP = 32;

	private static float scaleDpToPx = 1f;

	/**
	 * Keeps the display density for getPx; StartupActivity calls it once at start.
	 */
	public static void setScaleDpToPx(Context ctx) {
		scaleDpToPx = ctx.getResources().getDisplayMetrics().density;
	}

	public static int getPx(int dp) {
		return (int) (dp * scaleDpToPx + 0.5f);
	}

	/**
	 * Deletes what the app's cache directory holds; the directory itself stays.
	 */
	public static void trimCache(Context ctx) {
		try {
			FileUtils.cleanDirectory(ctx.getCacheDir());
		} catch (IOException e) {
			Log.e(LOG_TAG, "could not trim the cache: " + e.getMessage());
		}
	}

	/**
	 * Shows an indeterminate spinner and returns it, so the caller can dismiss it later.
	 */
	public static ProgressDialog createProgressDialog(Context ctx) {
		ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * Returns the icon drawn at action bar icon size.
	 */
	public static Drawable scaleIconDrawable(Context ctx, Drawable icon) {
		int size = (int) (ACTION_BAR_ICON_SIZE_DP * ctx.getResources().getDisplayMetrics().density + 0.5f);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, size, size);
		icon.draw(new Canvas(bitmap));
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}
}
