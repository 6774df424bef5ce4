/*
 * Starts ACRA crash reporting and then fills FrameworkAppConfig's static settings before any
 * activity runs. It sets the server and zip URLs, the info file name and the splash drawable, and
 * enables three AFXT functions. It then marks the project as FANREPORT, builds ClassUtils from the
 * package name and initializes analytics and OEWA.
 */
package com.dramero.advframework.fanreport;

import android.app.Application;
import android.util.Log;

import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.fanreport_de.R;
import com.dramero.advframework.util.ClassUtils;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA shows the report_message text as a toast on a crash and sends the report by mail.
 */
@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.report_message,
        mailTo = "crash.reports@mail.example"
)

public class ApplicationAdv extends Application {

    /**
     * Settings starts here
     */


    private final int SPLASH_SCREEN_DRAWABLE_RES_ID = R.drawable.default_splashscreen;

    private final String SERVER_BASE_URL = "https://storage.example/fanreport-v3/production";
    private final String DATA_ZIP_URL = "https://storage.example/fanreport-v3/production/fanreport_de_android.zip";

    /**
     * Copied into FrameworkAppConfig.INFO_ZIP_FILE_NAME, which JSONParser uses to find the saved
     * zip info file.
     */
    private final String INFO_ZIP_FILE_NAME = "fanreport_de-info_android.json";

    /**
     * Settings ends here
     */

    private final String ANALYTICS_TRACKING_ID = "UA-XXXXXXXX-X";
    private final String OEWA_APP_ID = "OEWA_APP_ID_PLACEHOLDER";


    @Override
    public void onCreate() {
        super.onCreate();

        // ACRA is initialized first, so a crash during the framework setup below can still be
        // reported.
        ACRA.init(this);
        initAdvFramework();

    }

    private void initAdvFramework() {

        // These static fields must be set before any code reads them. JSONParser's file lookups,
        // for example, depend on INFO_ZIP_FILE_NAME.
        FrameworkAppConfig.SERVER_BASE_URL = SERVER_BASE_URL;
        FrameworkAppConfig.DATA_ZIP_URL = DATA_ZIP_URL;
        FrameworkAppConfig.INFO_ZIP_FILE_NAME = INFO_ZIP_FILE_NAME;
        FrameworkAppConfig.SPLASH_SCREEN_DRAWABLE_RES_ID = SPLASH_SCREEN_DRAWABLE_RES_ID;

        FrameworkAppConfig.useAfxtFuntion("AFXTTab");
        FrameworkAppConfig.useAfxtFuntion("AFXTPhoto");
        FrameworkAppConfig.useAfxtFuntion("AFXTVideo");

        FrameworkAppConfig.currentProjectUsingLibrary = FrameworkAppConfig.KnownProjectUsingLibrary.FANREPORT;

        // Class lookups use the package name without a trailing "_de" suffix
        Log.e("_de", "" + getPackageName().substring(getPackageName().length() - 3));
        // Example: for "com.x.fanreport_de" the last three characters are "_de", so ClassUtils
        // gets "com.x.fanreport".
        if (getPackageName().substring(getPackageName().length() - 3).equals("_de")) {
            FrameworkAppConfig.classUtils = new ClassUtils(getPackageName().substring(0, getPackageName().length() - 3));

        } else {
            FrameworkAppConfig.classUtils = new ClassUtils(getPackageName());

        }

        // Runs last, after the project and class lookups are configured.
        FrameworkAppConfig.initGoogleAnalyticsAndOEWA(this, ANALYTICS_TRACKING_ID, OEWA_APP_ID);

    }



}
