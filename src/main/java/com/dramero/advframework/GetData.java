/*
 * Runs an app content update as a background task and then launches the app. Before the work
 * starts it fades in a splash image. While it runs it shows progress dialogs. Whether the task
 * finishes or is cancelled, startApp reloads the config and buttons JSON into FrameworkAppConfig's
 * static fields and only then builds the startup intent, because getDefaultStartupActivityIntent
 * reads the parsed tabs. That intent opens SimpleWebViewActivity at the first tab's link when
 * AFXTTab is registered, and MainTabActivity otherwise.
 */
package com.dramero.advframework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.util.DownloadUnzipParseZipFileAsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Updates the app content in the background and starts the app afterwards.
 */
class GetData extends DownloadUnzipParseZipFileAsync {
	/**
	 * When true, startApp launches with a delay and finishes this activity; when false, it
	 * launches at once or restarts.
	 */
	private boolean isStartupActivity;
	/**
	 * Read only when isStartupActivity is false.
	 */
	private boolean forceRestartApp;

	// GLOBAL INITIALIZATION
	public static int SELECTED_TAB = -1;

	// CONSTRUCTOR
	public GetData(Activity c, boolean isStartupActivity, boolean forceRestartApp) {
		super(c);
		this.isStartupActivity = isStartupActivity;
		this.forceRestartApp = forceRestartApp;
	}

	// BEFORE RUNNING THREAD, SHOW PROGRESS
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The image view may be absent from the current layout, so a null result simply skips the
		// splash fade.
		ImageView ivSplashScreenCentered = (ImageView) context.findViewById(R.id.ivSplashScreenCentered);
		if (ivSplashScreenCentered != null && FrameworkAppConfig.showSplashScreen) {
			// hide - load - start transition - show
			ivSplashScreenCentered.setVisibility(View.INVISIBLE);

			// The image is set while the view is invisible; onAnimationEnd later switches it to
			// VISIBLE.
			ivSplashScreenCentered.setImageResource(R.drawable.splash);

			// The fade runs from alpha 0 to 1 over 3000 ms, slowing down towards the end.
			int fadeInDuration = 3000; // Configure time values here

			Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setInterpolator(new DecelerateInterpolator());
			fadeInAnimation.setDuration(fadeInDuration);

			ivSplashScreenCentered.setAnimation(fadeInAnimation);

			fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					ivSplashScreenCentered.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Shows the progress dialogs for the update states: -2 starting, -1 downloading, >= 100 configuring, otherwise the
	 * download progress in percent.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);

		// No dialogs are created or updated once the activity is finishing.
		if (!context.isFinishing()) {
			// Each phase code dismisses any existing dialog before creating a new one, so only one
			// dialog is open at a time.
			if (progress[0] == -2) {
				// SHOW PROGRESSDIALOG TO INFORM USER WHAT IS HAPPENING
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.dialogStartingAppContentUpdate) + "...");
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling the task leads to onCancelled, which still starts the app.
						cancel(true);
					}
				});
				progressDialog.show();

			} else if (progress[0] == -1) {
				// SHOW PROGRESSDIALOG TO INFORM USER WHAT IS HAPPENING
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancel(true);
					}
				});

				progressDialog.setMessage(context.getString(R.string.dialogUpdatingAppContent));

				// a determinate progress is only possible if the zip size is known
				if (this.zipFileSizeForProgress > 0) {
					progressDialog.setIndeterminate(false);
					progressDialog.setMax(100);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

				} else {
					progressDialog.setIndeterminate(true);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				}

				progressDialog.show();
			} else if (progress[0] >= 100) {
				// SHOW PROGRESSDIALOG TO INFORM USER WHAT IS HAPPENING
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.dialogConfiguring));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} else {
				// Values 0 to 99 only move the bar in determinate mode; for example, 42 sets the
				// bar to 42 of max 100. Negative values other than -1 and -2 are ignored.
				if (this.zipFileSizeForProgress > 0 && progress[0] >= 0) {
					if (this.progressDialog != null) {
						this.progressDialog.setProgress(progress[0]);
					}
				}
			}
		}
	}

	/**
	 * Starts the app even if the update was cancelled.
	 */
	@Override
	protected void onCancelled(Integer result) {
		// A cancelled update still launches the app, using whatever content files are already on
		// disk.
		startApp();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The dialog is dismissed here because startApp may finish this activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		startApp();
	}

	private void startApp() {
		// Load the JSON configuration files
		FrameworkAppConfig.parseAndSetBasicConfigJson(context);
		parseButtonsJson(context);

		if (isStartupActivity) {
			// IF the activity is the main activity start after some time
			if (isStartupActivity) {
				final Handler handler = new Handler();

				// The delay is 1000 ms when the splash is enabled and 0 otherwise.
				long delayValue = 0l;
				if (FrameworkAppConfig.showSplashScreen) {
					delayValue = 1000l;
				}

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						context.startActivity(GetData.getDefaultStartupActivityIntent(context));
						// Finishing removes the splash activity from the back stack.
						context.finish();
					}
				}, delayValue);
			}
		} else {
			if (this.forceRestartApp) {
				// restartApp parses the config again and starts the intent with CLEAR_TOP and
				// NEW_TASK.
				FrameworkAppConfig.restartApp(context);
			} else {
				context.startActivity(getDefaultStartupActivityIntent(context));
				context.finish();
			}
		}
	}

	public static Intent getDefaultStartupActivityIntent(Context ctx) {
		Intent intent;

		if (FrameworkAppConfig.hasRegisteredToUseAfxtFuntion(FrameworkAppConfig.AFXT_VALUE_START_WITHOUT_TABS_AND_SHOW_AFTERWARDS_TAB)) {
			intent = new Intent(ctx, SimpleWebViewActivity.class);

			String startUrl = null;
			if (FrameworkAppConfig.frameworkBasicConfig != null && FrameworkAppConfig.frameworkBasicConfig.getTabs() != null
					&& FrameworkAppConfig.frameworkBasicConfig.getTabs().size() > 0) {
				// The start URL stays null when the config is missing or has no tabs.
				startUrl = FrameworkAppConfig.frameworkBasicConfig.getTabs().get(0).getLink();
			}

			intent.putExtra(BaseWebViewActivity.ARGUMENT_URI, startUrl);
		} else {
			intent = new Intent(ctx, MainTabActivity.class);

			// SELECTED_TAB works only once. With SELECTED_TAB = 2, the extra is 2 and the field
			// resets to -1, so the next intent opens without a tab argument.
			if (GetData.SELECTED_TAB > -1) {
				intent.putExtra("ARGUMENT_ACTIVE_TAB", GetData.SELECTED_TAB);
				GetData.SELECTED_TAB = -1;
			}
		}

		intent.putExtra(BaseWebViewActivity.ARGUMENT_IS_STARTUP_ACTIVITY, true);

		if (FrameworkAppConfig.hasRegisteredToUseAfxtFuntion(FrameworkAppConfig.AFXT_CHOOSE_LANGUAGE_SETTINGS)) {
			// The language prompt is requested only while no language code is stored in the
			// preferences.
			if (FrameworkAppConfig.getSelectedLanguage(ctx) == null) {
				intent.putExtra(BaseWebViewActivity.ARGUMENT_PROMPT_CHOOSE_LANGUAGE_SETTINGS, true);
			}
		}
		return intent;
	}

	/**
	 * If the file is missing, the previous frameworkButtonsConfig is kept. Exceptions are logged
	 * and not rethrown, so startup continues without buttons.
	 */
	static void parseButtonsJson(Context context) {
		JSONParser jp = new JSONParser();
		try {
			File buttonsJsonFile = new File(FrameworkAppConfig.getFilesDirFile(context, null), FrameworkAppConfig.BUTTONS_JSON_NAME);
			if (buttonsJsonFile.exists()) {
				InputStream in = new FileInputStream(buttonsJsonFile);
				FrameworkAppConfig.frameworkButtonsConfig = jp.parseButtonsJson(in);
				in.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage() + "");
		}
	}
}
