package com.dramero.advframework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dramero.advframework.datamodel.model.ButtonsJson;
import com.dramero.advframework.datamodel.model.ConfigJson;
import com.dramero.advframework.datamodel.model.Server;
import com.dramero.advframework.datamodel.model.SupportedLanguage;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.tracking.GoogleAnalyticsHelper;
import com.dramero.advframework.tracking.OEWAHelper;
import com.dramero.advframework.util.ClassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Static holder for the library's global configuration. Projects set the public fields before
 * startup, and isLibraryCorrectlyInitializedByProject checks the required ones.
 */
public class FrameworkAppConfig {
	private static String LOG_TAG = FrameworkAppConfig.class.getName();

	/**
	 * The stored value is a two-letter language code, not a file name. getConfigJsonName maps it
	 * to a file through supportedLanguages.
	 */
	private static final String PREF_KEY_SELECTED_APP_LANGUAGE = "PREF_KEY_CONFIG_JSON_NAME_TO_USE";
	private static final String PREF_LOGGED_IN = "PREF_LOGGED_IN";

	/**
	 * Config json file name used by default
	 */
	private static final String DEFAULT_CONFIG_JSON_NAME = "config.json";

	/**
	 * Value from the CONFIG_JSON from the content part
	 */
	public static final String CONFIG_JSON_TABS = "tabs";
	public static final String CONFIG_JSON_SERVERS = "servers";
	public static final String CONFIG_JSON_SERVER = "server";
	public static final String CONFIG_JSON_SPLASHSCREEN = "splashscreen";

	/**
	 * The file name of the buttons json in the project.
	 */
	public static final String BUTTONS_JSON_NAME = "AFXTButton.json";

	/**
	 * The AFXT tag which when found at an link will show the currently loading spinner until a AFXTHideSpinner is found
	 */
	public static final String AFXT_SHOW_SPINNER = "AFXTShowSpinner";

	/**
	 * The AFXT tag which when found at an link will hide the currently loading spinner.
	 */
	public static final String AFXT_HIDE_SPINNER = "AFXTHideSpinner";

	/**
	 * The AFXT tag to load a link without tabs and later show up tabs, using the codeTag AFXTTab.
	 */
	public static final String AFXT_VALUE_START_WITHOUT_TABS_AND_SHOW_AFTERWARDS_TAB = "AFXTTab";

	/**
	 * The AFXT tag for choosing a language specific config json file.
	 */
	public static final String AFXT_CHOOSE_LANGUAGE_SETTINGS = "AFXTChooseLanguageSettings";

	/**
	 * The AFXT tag for taking a photo to use for mediaupload.
	 */
	public static final String AFXT_MEDIA_UPLOAD_PHOTO = "AFXTPhoto";

	/**
	 * The AFXT tag for taking a video to use for mediaupload.
	 */
	public static final String AFXT_MEDIA_UPLOAD_VIDEO = "AFXTVideo";

	/**
	 * The AFXT tag which removes the last item from the History List. Used for blocking back for example.
	 */
	public static final String AFXT_REMOVE_LAST_HISTORY_ENTRY = "AFXTBack";

	/**
	 * By default a project is using a simple webserver to host content. If this bool is set to true an S3 server will
	 * be accessed to get the data.
	 */
	public static boolean USE_S3_SERVER = false;
	public static String S3_BUCKET_NAME = null;
	public static String S3_OBJECT_NAME_BASE = null;
	public static String S3_OBJECT_NAME_ZIP = null;
	public static String S3_OBJECT_NAME_ZIP_INFO = null;

	/**
	 * The name of the file which gives the App the information if a new zip is ready to download and the information
	 * which filename to download from the s3 server to the local app cache directory.
	 */
	public static String INFO_ZIP_FILE_NAME = "zip-info.json";

	/**
	 * Whether the zip-info file is used to check if a new app content version is ready for download.
	 */
	public static boolean USES_INFO_ZIP_FILE = true;

	/**
	 * The id to the Drawable resource which will be used for the splashscreen
	 */
	public static int SPLASH_SCREEN_DRAWABLE_RES_ID = -1;

	/**
	 * The base url of the webserver hosting the app content
	 */
	public static String SERVER_BASE_URL = null;

	/**
	 * The path and filename for the webserver to download the latest app content
	 */
	public static String DATA_ZIP_URL = null;

	public static final String LOCAL_WWW_DIR = "www";
	public static final String LOCAL_ASSETS_DIR = "assets";
	public static final String FANREPORT_FAVORITES_JSON_NAME = "favorites.json";
	public static final String DATA_ZIP_LOCAL_NAME = "data_local.zip";

	/**
	 * The url points to a simple text file which contains the info that the user is logged in with this device to this
	 * survey. Once it is not there the user is not logged in for this survey with this device anymore.
	 */
	public static final String BIOMIN_SURVEY_LOGGED_IN_FILE_URL = "https://survey-host.example/fileadmin/app/survey-data.js";

	/**
	 * Registered AFXT functions. Duplicates are allowed and harmless, because
	 * hasRegisteredToUseAfxtFuntion only tests whether an entry exists.
	 */
	private static ArrayList<String> usedAfxtFunctions = new ArrayList<String>();

	/**
	 * The supported language
	 */
	public static ArrayList<SupportedLanguage> supportedLanguages = null;

	/**
	 * Bool to tell if the SplashScreen should be shown
	 */
	public static boolean showSplashScreen = true;

	public static boolean useGoogleAnalyticsTracking = false;

	public static String googleAnalyticsTrackingId = null;

	public static boolean biominJustLoggedIn = false;

	public enum KnownProjectUsingLibrary {
		BIOMIN_MYCOFIX, ADV_DEMO, FANREPORT
	}

	public static ConfigJson frameworkBasicConfig = null;
	public static ButtonsJson frameworkButtonsConfig = null;

	public static String splashScreen = null;

	/**
	 * This ClassUtils can be set up by the project implementing this library to overwrite default actions in specific
	 * cases.
	 */
	public static ClassUtils classUtils = null;

	public static KnownProjectUsingLibrary currentProjectUsingLibrary = null;

	public static void initGoogleAnalyticsAndOEWA(Context context, String trackingId, String projectPostfix) {
		if (trackingId != null && trackingId.length() > 0) {
			FrameworkAppConfig.useGoogleAnalyticsTracking = GoogleAnalyticsHelper.init(context, trackingId);
		}

		OEWAHelper.init(context, projectPostfix);
	}

	public static void initGoogleAnalytics(Context context, String trackingId) {
		if (trackingId != null && trackingId.length() > 0) {
			FrameworkAppConfig.useGoogleAnalyticsTracking = GoogleAnalyticsHelper.init(context, trackingId);
		}
	}

	/**
	 * Returns the language-specific config file only if AFXTChooseLanguageSettings is registered,
	 * supportedLanguages is non-empty, the stored code matches a language, and that language names
	 * a non-empty file. In every other case it returns "config.json".
	 */
	public static String getConfigJsonName(Context ctx) {
		String configJsonNameToUse = null;

		// base lang
		if (FrameworkAppConfig.hasRegisteredToUseAfxtFuntion(FrameworkAppConfig.AFXT_CHOOSE_LANGUAGE_SETTINGS)
				&& FrameworkAppConfig.supportedLanguages != null && FrameworkAppConfig.supportedLanguages.size() > 0) {
			// This uses the package-named preferences file, not the default one used by
			// getFrameworkSharedPreferences. The language and login flags therefore live in
			// different files.
			SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

			String languageCode = prefs.getString(PREF_KEY_SELECTED_APP_LANGUAGE, null);
			SupportedLanguage lang = getSupportedLanguageFromLanguageCode(languageCode);
			if (lang != null) {
				configJsonNameToUse = lang.getConfigJsonFileName();
			}
		}

		// default
		if (configJsonNameToUse == null || configJsonNameToUse.length() <= 0) {
			configJsonNameToUse = DEFAULT_CONFIG_JSON_NAME;
		}

		return configJsonNameToUse;
	}

	public static String getSelectedLanguage(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString(PREF_KEY_SELECTED_APP_LANGUAGE, null);
	}

	public static void restartApp(Context context) {
		parseAndSetBasicConfigJson(context);
		Intent i = GetData.getDefaultStartupActivityIntent(context);
		// CLEAR_TOP together with NEW_TASK lets the call work from a non-activity context. It also
		// drops activities above the startup activity.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Passing null removes the choice in practice, because getString then returns null and the
	 * default config is used.
	 */
	public static void setSelectedAppLanguage(Context ctx, String languageCode) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_SELECTED_APP_LANGUAGE, languageCode);
		// commit writes synchronously, so a restartApp right after this call reads the new
		// language.
		editor.commit();
	}

	/**
	 * Returns the first language whose two-letter code matches exactly and case-sensitively. It
	 * returns null if the list or the code is null, or if nothing matches.
	 */
	public static SupportedLanguage getSupportedLanguageFromLanguageCode(String languageCode) {
		SupportedLanguage supportedLanguageIdentifiedWithLanguageCode = null;

		if (FrameworkAppConfig.supportedLanguages != null && languageCode != null) {
			for (SupportedLanguage supportedLanguage : FrameworkAppConfig.supportedLanguages) {
				if (supportedLanguage.getTwoLetterCode() != null && supportedLanguage.getTwoLetterCode().equals(languageCode)) {
					supportedLanguageIdentifiedWithLanguageCode = supportedLanguage;
					break;
				}
			}
		}

		return supportedLanguageIdentifiedWithLanguageCode;
	}

	/**
	 * Leaves frameworkBasicConfig unchanged if the file is missing or parsing throws. A previous
	 * config, or null, stays in effect.
	 */
	public static void parseAndSetBasicConfigJson(Context context) {
		JSONParser jp = new JSONParser();

		try {
			File configJsonFile = new File(FrameworkAppConfig.getFilesDirFile(context, null), FrameworkAppConfig.getConfigJsonName(context));
			if (configJsonFile.exists()) {
				InputStream in = new FileInputStream(configJsonFile);
				FrameworkAppConfig.frameworkBasicConfig = jp.parseConfigJson(in);
				in.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage() + "");
		}
	}

	/**
	 * Projects call this during setup. The registrations change startup routing in GetData and
	 * control language selection.
	 */
	public static void useAfxtFuntion(String afxtFunctionString) {
		FrameworkAppConfig.usedAfxtFunctions.add(afxtFunctionString);
	}

	public static boolean hasRegisteredToUseAfxtFuntion(String afxtFunctionString) {
		boolean isRegistered = false;
		for (String afxtFunction : usedAfxtFunctions) {
			if (afxtFunction.equals(afxtFunctionString)) {
				isRegistered = true;
				break;
			}
		}
		return isRegistered;
	}

	/**
	 * Returns the tabs json file for subactivities with AFXTTab.
	 * 
	 * @param AFXTTagOrFile
	 *            AFXT tag or fileName
	 * @param context
	 * @param isAFXTTag
	 *            true if AFXTTagOrFile is an AFXT tag, ".json" is appended then
	 */
	public static File getTabsJsonFile(String AFXTTagOrFile, Context context, boolean isAFXTTag) {
		String fileName;
		if (isAFXTTag) {
			fileName = AFXTTagOrFile + ".json";
		} else {
			fileName = AFXTTagOrFile;
		}

		return getFilesDirFile(context, fileName);
	}

	public static File getTempDirFile(Context c, String fileName) {
		File file = c.getDir("cache", Context.MODE_PRIVATE);
		if (fileName != null) {
			// Only one leading separator is stripped. "/a" becomes "a", but "//a" stays "/a".
			file = new File(file + File.separator + removeLeadingPathSeparator(fileName));
		}
		return file;
	}

	public static File getWWWDirFile(Context c, String fileName) {
		// getFilesDirFile creates frameworkdata if it is missing, but the www subdirectory itself
		// is never created here.
		String filesDir = FrameworkAppConfig.getFilesDirFile(c, null) + File.separator + LOCAL_WWW_DIR;

		File file;
		if (fileName == null) {
			file = new File(filesDir);
		} else {
			file = new File(filesDir + File.separator + removeLeadingPathSeparator(fileName));
		}
		return file;
	}

	public static File getAssetsDirFile(Context c, String fileName) {
		String filesDir = FrameworkAppConfig.getFilesDirFile(c, null) + File.separator + LOCAL_ASSETS_DIR;

		File file;
		if (fileName == null) {
			file = new File(filesDir);
		} else {
			file = new File(filesDir + File.separator + removeLeadingPathSeparator(fileName));
		}
		return file;
	}

	/**
	 * Always rooted at app_files/frameworkdata, which is created on demand. Example:
	 * "/config.json" resolves to <app_files>/frameworkdata/config.json.
	 */
	public static File getFilesDirFile(Context c, String fileName) {
		String dirName = "frameworkdata";

		File file = c.getDir("files", Context.MODE_PRIVATE);
		file = new File(file.toString() + File.separator + removeLeadingPathSeparator(dirName) + File.separator);

		if (!file.exists()) {
			// The mkdirs result is ignored. If creation fails, callers only notice when they read
			// or write.
			file.mkdirs();
		}

		if (fileName != null) {
			file = new File(file + File.separator + removeLeadingPathSeparator(fileName));
		}
		return file;
	}

	public static File getRootDirFile(Context c, String fileName) {
		File file = c.getDir("files", Context.MODE_PRIVATE);

		if (fileName != null) {
			file = new File(file + File.separator + removeLeadingPathSeparator(fileName));
		}
		return file;
	}

	public static File getMediaDirFile(Context c, String fileName) {
		String dirName = "media";

		File file = c.getDir("files", Context.MODE_PRIVATE);
		file = new File(file.toString() + File.separator + removeLeadingPathSeparator(dirName) + File.separator);

		if (!file.exists()) {
			file.mkdirs();
		}

		if (fileName != null) {
			file = new File(file + File.separator + removeLeadingPathSeparator(fileName));
		}
		return file;
	}

	/**
	 * Throws NullPointerException on a null path. Callers check for null first.
	 */
	private static String removeLeadingPathSeparator(String path) {
		String ret = path;
		if (path.startsWith(File.separator)) {
			ret = path.substring(1);
		}
		return ret;
	}

	/**
	 * The plain webserver needs SERVER_BASE_URL and DATA_ZIP_URL. S3 needs a bucket and an object
	 * base. Both modes need a splash drawable id other than -1.
	 */
	public static boolean isLibraryCorrectlyInitializedByProject() {
		boolean ret = true;

		if (FrameworkAppConfig.USE_S3_SERVER == false && FrameworkAppConfig.SERVER_BASE_URL == null) {
			ret = false;
		} else if (FrameworkAppConfig.USE_S3_SERVER == false && FrameworkAppConfig.DATA_ZIP_URL == null) {
			ret = false;
		} else if (FrameworkAppConfig.USE_S3_SERVER == true && FrameworkAppConfig.S3_BUCKET_NAME == null) {
			ret = false;
		} else if (FrameworkAppConfig.USE_S3_SERVER == true && FrameworkAppConfig.S3_OBJECT_NAME_BASE == null) {
			ret = false;
		} else if (FrameworkAppConfig.SPLASH_SCREEN_DRAWABLE_RES_ID == -1) {
			ret = false;
		}

		return ret;
	}

	/**
	 * file: and javascript: URIs, and anything not starting with "http", are internal. An http(s)
	 * URL counts as internal if it starts with any server listed in the basic config.
	 */
	public static boolean isExternalLink(String uriString) {
		boolean isExternalLink = false;

		if (uriString != null && !uriString.startsWith("file://") && !uriString.startsWith("javascript:")) {
			// This prefix check also matches "https".
			isExternalLink = uriString.startsWith("http");

			// check if it is a linked external server
			if (isExternalLink && FrameworkAppConfig.frameworkBasicConfig != null && FrameworkAppConfig.frameworkBasicConfig.getServers() != null) {
				for (Server server : FrameworkAppConfig.frameworkBasicConfig.getServers()) {
					String strServer = server.getServer();
					if (strServer != null) {
						if (uriString.startsWith(strServer)) {
							isExternalLink = false;
							break;
						}
					}
				}
			}
		}
		return isExternalLink;
	}

	/**
	 * This is a different file from the package-named prefs used for the language key.
	 */
	public static SharedPreferences getFrameworkSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	public static boolean isLoggedIn(Context ctx) {
		SharedPreferences prefs = getFrameworkSharedPreferences(ctx.getApplicationContext());
		return prefs.getBoolean(PREF_LOGGED_IN, false);
	}

	public static void setLoggedIn(Context ctx, boolean isLoggedIn) {
		SharedPreferences prefs = getFrameworkSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_LOGGED_IN, isLoggedIn);
		editor.commit();
	}

}
