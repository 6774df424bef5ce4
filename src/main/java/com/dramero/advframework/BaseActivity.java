/*
 * Serves as the common parent activity: it applies a user-chosen language, reports each lifecycle
 * step to a shared ActivityCounter, and checks for updates. Every onStart launches
 * CheckForNewApkOrZipTask. On a background thread, that task first asks the server whether a newer
 * APK is required, and only if not, whether the data zip changed. onPostExecute then shows either
 * the store dialog or the re-download dialog on the UI thread. The time of each check is written
 * to the package-named SharedPreferences, and isOnline and buildAlertMessageNoNetwork are static
 * so other activities can use them without subclassing.
 */
package com.dramero.advframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.actionbarsherlock.app.SherlockActivity;
import com.dramero.advframework.util.ActivityCounter;
import com.dramero.advframework.util.DownloadUnzipParseZipFileAsync;
import com.dramero.advframework.util.UnbindReferences;

import java.util.Locale;

/**
 * Subclasses must call through to each overridden lifecycle method so the counter's create/destroy
 * and start/stop notifications stay paired.
 */
public class BaseActivity extends SherlockActivity {
	
	private static final String LOG_TAG = BaseActivity.class.getSimpleName();
	
	/**
	 * Preference key holding the time of the latest update check, in milliseconds from
	 * System.currentTimeMillis.
	 */
	private final String KEY_LAST_CHECK_FOR_NEW_DATA = "KEY_LAST_CHECK_FOR_NEW_DATA";

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so coming back from another activity or from the background
		// triggers a fresh server check.
		checkForNewDataInCertainIntervals();
		
		// Balanced by onStopActivity in onStop, giving the counter one start and one stop per
		// visible period.
		ActivityCounter.getInstance(this).onStartActivity();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The language override applies only when the language-settings function is registered;
        // otherwise the system locale stays in effect.
        if (FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTChooseLanguageSettings")) {
	        String lang = FrameworkAppConfig.getSelectedLanguage(this);
			// A null or empty selection keeps the device locale. Updating the configuration here,
			// before a subclass calls setContentView, makes later resource lookups resolve in the
			// chosen language, e.g. "de" picks values-de strings.
			if (lang != null && lang.length() > 0) {
		        try {
			        Resources res = getResources();
			        DisplayMetrics dm = res.getDisplayMetrics();
			        Configuration conf = res.getConfiguration();
			        conf.locale = new Locale(lang);
			        res.updateConfiguration(conf, dm);	
		        } catch (Exception e){
		        	// Locale failures are only logged, so the activity still opens in the default
		        	// language.
		        	Log.e(LOG_TAG, e.getMessage() + "");
		        }
			}
        }
        
        ActivityCounter.getInstance(this).onCreateActivity();
        Log.d(LOG_TAG, "BaseActivity onCreate: " + toString());
    }
	
	
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		
		ActivityCounter.getInstance(this).onStopActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    
		ActivityCounter.getInstance(this).onDestroyActivity();
	    
	    UnbindReferences.unbindReferences(this,null);
	}
	
	/**
	 * Offers to fetch the changed data; Yes starts a GetData task bound to this activity, while No
	 * or Back just dismiss without downloading.
	 */
	private void buildAlertMessageNewData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titleNewDataOnServer)
		       .setMessage(R.string.msgNewDataOnServer)
		       .setCancelable(true)
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   GetData data = new GetData(BaseActivity.this, false, true);
		        	   data.execute();
		           }
		       })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		// Sets the fullscreen flag on the dialog window so the status bar stays hidden while the
		// dialog is up.
		alert.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		alert.show();
	}
	
	/**
	 * Returns true only when an active network is connected or connecting; any failure in the
	 * lookup, including no active network, falls through to false.
	 */
	public static boolean isOnline(Context ctx) {
		try {
		    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    return netInfo.isConnectedOrConnecting();
		} catch(Exception e) {}
		
		return false;
	}	
	
	
	/**
	 * Not cancelable, so the user must choose: Yes opens system settings and finishes ctx, Cancel
	 * finishes ctx only when no local data exists, letting the app continue with what it already
	 * has.
	 */
	public static void buildAlertMessageNoNetwork(final Activity ctx, final boolean alreadyLocalDataAvailable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.msgNetworkNotAvailable)
			   .setTitle(R.string.titleNetworkNotAvailable)
			   .setCancelable(false)
		       .setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		        	   ctx.startActivity(intent);
		        	   ctx.finish();
		           }
		       })
		       .setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (alreadyLocalDataAvailable == false) {
		        		   ctx.finish();
		        	   }
		           }
		       });
		AlertDialog alert = builder.create();
		alert.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		alert.show();
	}
	
	
	
	/**
	 * Not cancelable and with only an OK button, so leaving it means going to this package's store
	 * listing; if no app handles that URI, a second, dismissible dialog explains why.
	 */
	private void buildAlertMessageNewAPK() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titleNewAPKInMarket)
		       .setMessage(R.string.msgNewAPKInMarket)
		       .setCancelable(false)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
						// Checking for a matching activity first avoids starting an intent that no
						// installed app can handle.
						if (getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0)
							startActivity(marketIntent);
						else {
							AlertDialog dialog2 = new AlertDialog.Builder(BaseActivity.this)
								.setTitle(R.string.alert_market_marketapp_not_installed_title)
								.setMessage(R.string.alert_market_marketapp_not_installed_msg)
								.setCancelable(true)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
								.setCancelable(true)
								.create();
							dialog2.show();
						}
		           }
		       });
		AlertDialog alert = builder.create();
		alert.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		alert.show();
	}
	
	// Starts the check for a new apk or zip file and stores the time of this check
	private void checkForNewDataInCertainIntervals() {
		// Same package-named preferences file that DisplayDataActivity reads its timestamp from.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
		prefs.getLong(KEY_LAST_CHECK_FOR_NEW_DATA, 0L);
		long currentTime = System.currentTimeMillis();
		long checkIntervalMinutes = 15L;
		// 60000 ms per minute times 15 gives 900000 ms.
		long intervalTimeMillis = 60000L * checkIntervalMinutes;
		
		Log.i(LOG_TAG, "Looking if update check should be performed: interval: " + checkIntervalMinutes + " minutes");
		
		Log.i(LOG_TAG, "Starting CheckForNewApkOrZipTask");
		// Started on every call; its result reaches the dialogs only through onPostExecute.
		new CheckForNewApkOrZipTask().execute();
		
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the new time is stored before onStart returns.
		editor.putLong(KEY_LAST_CHECK_FOR_NEW_DATA, currentTime);
		editor.commit();
	}
	
    /**
     * Non-static inner class so it can call this activity's dialog builders; it keeps a reference
     * to the activity until it completes.
     */
    private class CheckForNewApkOrZipTask extends AsyncTask<Void, Void, Integer> {
    
    	/**
    	 * Result codes from doInBackground; only the two ask codes lead to a dialog.
    	 */
    	private final Integer NOTHING = -1;
    	private final Integer ASK_USER_FOR_APK_UPDATE = 1;
    	private final Integer ASK_USER_FOR_ZIP_UPDATE = 2;
    	
        public CheckForNewApkOrZipTask() {
            super();
        }

    	@SuppressWarnings("deprecation")
		@Override
        protected Integer doInBackground(Void... params) {
    		
    		// Starts as NOTHING so an exception anywhere in the checks results in no dialog.
    		Integer askUser = NOTHING;
        	try {
        		// Compares against the forced-install app version from the server zip info JSON;
        		// an APK update takes priority and skips the zip check.
        		boolean isNewApkOnServer = DownloadUnzipParseZipFileAsync.isNewApkOnServer(BaseActivity.this, DownloadUnzipParseZipFileAsync.getZipInfoJsonFromServer(BaseActivity.this).getAndroidForceInstallAppVersion());
    			
        		// Check, if new APK is available - if yes ask user to update
    			
    			if (isNewApkOnServer) {
    				askUser = ASK_USER_FOR_APK_UPDATE;
    				
    			} else {
    				// Check, if zip-file on server has changed - if yes ask user to update
    				boolean isNewZipFileAvailable = DownloadUnzipParseZipFileAsync.isNewZipFileOnServerAvailable(BaseActivity.this);
    				if (isNewZipFileAvailable) {
    					askUser = ASK_USER_FOR_ZIP_UPDATE;
    					
    				} else if (FrameworkAppConfig.currentProjectUsingLibrary == FrameworkAppConfig.KnownProjectUsingLibrary.BIOMIN_MYCOFIX) {
    					if (FrameworkAppConfig.isLoggedIn(BaseActivity.this) && DownloadUnzipParseZipFileAsync.isNewAdditionalFileOnServerAvailable(BaseActivity.this, FrameworkAppConfig.BIOMIN_SURVEY_LOGGED_IN_FILE_URL)) {
    						DownloadUnzipParseZipFileAsync.biominDownloadSurvey(BaseActivity.this);
    					}
    				}
    			}
 
    		} catch (Exception e) {
    			Log.e(LOG_TAG, e.getMessage() + "");
        	}
        	return askUser;
        }

        @Override
        protected void onPostExecute(Integer askUser) {
        	try {
        		if (askUser == ASK_USER_FOR_ZIP_UPDATE) {
        			buildAlertMessageNewData();
        			
        		} else if (askUser == ASK_USER_FOR_APK_UPDATE) {
        			buildAlertMessageNewAPK();
        		}

        	} catch (Exception e) {
    			Log.e(LOG_TAG, e.getMessage() + "");
        	}
        }

    }



 }
