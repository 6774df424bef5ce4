/*
 * A fullscreen splash that prepares the app and decides how to leave. It stops with an alert when
 * the project has not initialized the library. Otherwise it trims the cache and runs GetData when
 * online. When offline, it opens the default startup activity right away if a stored config JSON
 * exists, and shows the no-network alert if none does.
 */
package com.dramero.advframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.dramero.advframework.datamodel.parser.FanreportJSONParser;
import com.dramero.advframework.util.ActivityCounter;
import com.dramero.advframework.util.Tools;

public class StartupActivity extends Activity {
    /**
     * Copied into GetData.SELECTED_TAB in onCreate when it is not negative; 0 is the first tab.
     */
    public Integer TAB_INDEX = 0;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();

        // Eliminates colour banding
        window.setFormat(PixelFormat.RGBA_8888);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init FanReport JSON String, if not existing
		FanreportJSONParser.initFavoriteJsonIfNecessary(this);

		// Window features must be requested before setContentView further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		// set the selected tab
		// by default the tab with array index 0 is selected
		// Index of 0 mean Tab Number 1
		if (TAB_INDEX > -1) {
			GetData.SELECTED_TAB = TAB_INDEX;
		}

	    if (!FrameworkAppConfig.isLibraryCorrectlyInitializedByProject())
	    {
	        buildAlertMessageNotCorrectlyInitialized();
	    }
	    else
	    {
			Tools.setScaleDpToPx(this);

			ActivityCounter.reset();
	
			try {
				// A failure while trimming the cache is ignored so that startup continues.
				Tools.trimCache(this);
			} catch (Exception e) {
			}
	
			setContentView(R.layout.splashscreen);
	
			// The presence of the config JSON in the files directory decides whether the app can
			// start offline.
			boolean hasValidConfigJson = FrameworkAppConfig.getFilesDirFile(this, FrameworkAppConfig.getConfigJsonName(StartupActivity.this))
					.exists();
			if (!hasValidConfigJson && !BaseActivity.isOnline(this)) {
				BaseActivity.buildAlertMessageNoNetwork(this, false);
			} else {
				if (BaseActivity.isOnline(this)) {
					new GetData(this, true, false).execute();
				} else {
					FrameworkAppConfig.parseAndSetBasicConfigJson(this);
					GetData.parseButtonsJson(this);
					Intent mainTabIntent = GetData.getDefaultStartupActivityIntent(StartupActivity.this);
					startActivity(mainTabIntent);
					// Finishing removes the splash from the back stack, so Back from the next
					// screen does not return here.
					finish();
				}
			}
	    }
	}

	/**
	 * build a alert message to show that this app is not correctly initialized
	 * and cant be used
	 */
	private void buildAlertMessageNotCorrectlyInitialized() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so OK, which finishes the activity, is the only way to
		// dismiss it.
		builder.setMessage(R.string.msgAppNotCorrectlyInitialized)
				.setTitle(R.string.titleAppNotCorrectlyInitialized)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								finish();
							}
						});

		final AlertDialog alert = builder.create();
		// The same fullscreen flags as the activity are applied to the dialog window.
		alert.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
		alert.show();
	}
}
