/*
 * Keeps the app's local data bundle current from either an S3 bucket or a web server, chosen by
 * FrameworkAppConfig.USE_S3_SERVER. doInBackground asks isNewZipFileOnServerAvailable, which
 * compares either the version in an info JSON file or a last-modified time kept in shared
 * preferences. If an update is found, it downloads the zip into the temp directory while
 * publishing progress, unpacks it in place of the files directory and records the new version or
 * timestamp. The static helpers for extra files and APK versions reuse the same preferences file
 * and version comparison.
 */
package com.dramero.advframework.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.datamodel.model.ZipInfoJson;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadUnzipParseZipFileAsync extends AsyncTask<Void, Integer, Integer> {

    /**
     * Preference key for the installed zip's last-modified time, used only when no info file is in
     * use.
     */
    public static final String KEY_LAST_MODIFIED = "data.zip.lastmodified";
    protected static String LOG_TAG = DownloadUnzipParseZipFileAsync.class.getSimpleName();

    protected Activity context;
    protected ProgressDialog progressDialog;
    /**
     * Byte total for the progress percentage; stays -1 until a download reads its length.
     */
    protected long zipFileSizeForProgress = -1;
    AmazonS3Client s3Client = null;

    public DownloadUnzipParseZipFileAsync(Activity c) {
        this.context = c;
    }


    /**
     * Collects the text of every element named "Code", compared without case; text from several
     * such elements is joined in document order.
     */
    class S3ErrorHandler extends DefaultHandler {

        private StringBuffer code = new StringBuffer();
        /**
         * True between the start and end tag, so characters() keeps only the code's text, which a
         * parser may deliver in several chunks.
         */
        private boolean append = false;

        @Override
        public void startElement(String uri, String ln, String qn, Attributes atts) {
            if (qn.equalsIgnoreCase("Code")) {
                append = true;
            }
        }

        @Override
        public void endElement(String url, String ln, String qn) {
            if (qn.equalsIgnoreCase("Code")) {
                append = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (append) {
                code.append(new String(ch, start, length));
            }
        }

        public String getErrorCode() {
            return code.toString();
        }

    }


    @Override
    protected Integer doInBackground(Void... args) {

        // Task result is 0 on success or when no update was needed, -1 on failure.
        return getZippedDataFromS3Or3WServer() ? 0 : -1;
    }



    /**
     * Uses a non-validating, namespace-unaware SAX parser; returns an empty string when there is
     * no Code element, and parser errors propagate.
     */
    public String getS3ErrorCode(InputStream doc) throws Exception {

        SAXParserFactory parserfactory = SAXParserFactory.newInstance();
        parserfactory.setNamespaceAware(false);
        parserfactory.setValidating(false);
        SAXParser xmlparser = parserfactory.newSAXParser();
        S3ErrorHandler handler = new S3ErrorHandler();
        xmlparser.parse(doc, handler);
        return handler.getErrorCode();
    }



    // download

    /**
     *
     * Get zip from S3 or Web Server, compare and write to file
     *
     * @return false if an error occurred, true otherwise
     */

    private boolean getZippedDataFromS3Or3WServer() {

        try {
            // The download always goes to data_local.zip in the temp directory, overwriting an
            // earlier one.
            File newZipFile = new File(FrameworkAppConfig.getTempDirFile(context, null), "data_local.zip");
            if (isNewZipFileOnServerAvailable(context)) {
                // Progress -2 means an update was found and -1 that the transfer started; the
                // other values published are percentages.
                publishProgress(-2);
                // if there is a new file on the server we store the info file too
                ZipInfoJson newZipInfoJson = getZipInfoJsonFromServer(context);

                OutputStream writer = new BufferedOutputStream(new FileOutputStream(newZipFile));
                InputStream reader = null;
                // Starts at 200 so the S3 path, which sets no status, passes the 2xx check.
                int statusCode = HttpURLConnection.HTTP_OK;
                long serverFileLastModified;
                if (FrameworkAppConfig.USE_S3_SERVER) {
                    Log.d(LOG_TAG, "starting S3 download");
                    if (s3Client == null) {
                        s3Client = new AmazonS3Client();
                    }
                    S3Object zipobject = s3Client.getObject(new GetObjectRequest(FrameworkAppConfig.S3_BUCKET_NAME, FrameworkAppConfig.S3_OBJECT_NAME_ZIP));

                    reader = new BufferedInputStream(zipobject.getObjectContent());
                    zipFileSizeForProgress = zipobject.getObjectMetadata().getContentLength();
                    serverFileLastModified = zipobject.getObjectMetadata().getLastModified().getTime();

                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(FrameworkAppConfig.DATA_ZIP_URL).openConnection();
                    // Two minutes, as the value is in milliseconds.
                    connection.setConnectTimeout(120000);
                    connection.setDoInput(true); // Allow Inputs
                    connection.setDoOutput(false); // No Outputs
                    connection.setUseCaches(false); // Don't use a cached Copy
                    connection.setDefaultUseCaches(false);
                    connection.connect();
                    zipFileSizeForProgress = connection.getContentLength();
                    serverFileLastModified = connection.getLastModified();
                    statusCode = connection.getResponseCode();
                    reader = new BufferedInputStream(connection.getInputStream());
                }



                // Integer division keeps the first digit, so any 2xx code passes; 206 / 100 = 2.
                if (statusCode / 100 == 2) {
                    publishProgress(-1);

                    byte[] data = new byte[1024];
                    int count;
                    long totalBytesRead = 0;
                    // The loop stops at end of stream or once the task is cancelled. Example: 512
                    // of 2048 bytes read publishes 512 * 100 / 2048 = 25, computed in long so
                    // large files don't overflow. A content length of 0 makes the division throw,
                    // which ends in the catch with false.
                    while ((count = reader.read(data)) != -1 && !isCancelled()) {
                        totalBytesRead += count;
                        publishProgress((int) (totalBytesRead * 100 / zipFileSizeForProgress));
                        writer.write(data, 0, count);
                    }
                }
                writer.flush();
                writer.close();
                reader.close();

                // A cancelled download skips unpacking, so the current data and stored version
                // stay as they were and the next check still finds an update.
                if (!isCancelled()) {

                    File localFilesStorageDir = FrameworkAppConfig.getFilesDirFile(context, null);
                    // The archive is unpacked beside the data first, so a broken one leaves the data
                    // and the stored version as they were, and the next start downloads it again.
                    File newFilesStorageDir = new File(localFilesStorageDir + ".new");
                    deleteDirectory(newFilesStorageDir);
                    // Returning here leaves the current files directory untouched.
                    if (!Unzipper.unzip(FrameworkAppConfig.getTempDirFile(context, null), newFilesStorageDir.toString())) {
                        return false;
                    }
                    deleteDirectory(localFilesStorageDir);
                    newFilesStorageDir.renameTo(localFilesStorageDir);

                    // In info-file mode the saved info JSON carries the version instead. The
                    // timestamp is written only after the swap, so an earlier failure keeps the
                    // old value and the next check retries.
                    if (!FrameworkAppConfig.USES_INFO_ZIP_FILE) {
                        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong(KEY_LAST_MODIFIED, serverFileLastModified);
                        editor.commit();
                    }

                    // Runs only for one known project with a logged-in user, and only after the
                    // swap.
                    if (FrameworkAppConfig.currentProjectUsingLibrary == FrameworkAppConfig.KnownProjectUsingLibrary.BIOMIN_MYCOFIX &&
                            FrameworkAppConfig.isLoggedIn(context)) {
                        biominDownloadSurvey(context);
                    }

                    JSONParser.saveZipInfoJson(newZipInfoJson, context);
                }


            }

        } catch (Exception e) {
            // An exception in the transfer or the swap ends the run with false.
            Log.e(LOG_TAG, "error downloading: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns null if fetching or parsing fails, since exceptions are only printed. With S3 the
     * info object is read from the bucket; otherwise from SERVER_BASE_URL joined with
     * INFO_ZIP_FILE_NAME.
     */
    public static ZipInfoJson getZipInfoJsonFromServer(Context ctx) {
        ZipInfoJson zipInfoJson = null;

        try {
            if (FrameworkAppConfig.USE_S3_SERVER) {
                AmazonS3Client tempS3Client = new AmazonS3Client();
                S3Object configobject = tempS3Client.getObject(new GetObjectRequest(FrameworkAppConfig.S3_BUCKET_NAME, FrameworkAppConfig.S3_OBJECT_NAME_ZIP_INFO));
                InputStream reader = new BufferedInputStream(configobject.getObjectContent());

                zipInfoJson = new JSONParser().parseZipInfoJson(reader);

            } else {
                File newJson = new File(FrameworkAppConfig.getTempDirFile(ctx, null), FrameworkAppConfig.INFO_ZIP_FILE_NAME);
                OutputStream writer = new BufferedOutputStream(new FileOutputStream(newJson));

                URL ressourceUrl = new URL(FrameworkAppConfig.SERVER_BASE_URL + File.separator + FrameworkAppConfig.INFO_ZIP_FILE_NAME);

                HttpURLConnection connection = (HttpURLConnection) ressourceUrl.openConnection();

                connection.setConnectTimeout(20000);
                connection.setDoInput(true); // Allow Inputs
                connection.setDoOutput(false); // No Outputs
                connection.setUseCaches(false); // Don't use a cached Copy
                connection.setDefaultUseCaches(false);
                connection.connect();
                // The code is read but not tested; for a status of 400 or above getInputStream
                // throws, and the catch yields null.
                connection.getResponseCode();

                InputStream reader = new BufferedInputStream(connection.getInputStream());
                zipInfoJson = new JSONParser().parseZipInfoJson(reader);
                reader.close();
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zipInfoJson;
    }

    /**
     * Defaults to true: in info-file mode an update is assumed when either the server or the local
     * info JSON is null, as on first start; otherwise only a higher zipVersion counts.
     */
    public static boolean isNewZipFileOnServerAvailable(Context ctx) {
        boolean getUpdateFromServer = true;

        if (FrameworkAppConfig.USES_INFO_ZIP_FILE) {
            ZipInfoJson newZipInfoJson = getZipInfoJsonFromServer(ctx);
            ZipInfoJson oldZipInfoJson = new JSONParser().getLocalSavedZipInfoJson(ctx);
            if (newZipInfoJson != null && oldZipInfoJson != null) {
                getUpdateFromServer = isHigherVersion(ctx, newZipInfoJson.getZipVersion(), oldZipInfoJson.getZipVersion());
            }
        } else {
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            long lastModified = prefs.getLong(KEY_LAST_MODIFIED, 0);
            long serverFileLastModified = -1;


            // check if we have a new zip file on one of our servers
            try {
                if (FrameworkAppConfig.USE_S3_SERVER) {
                    AmazonS3Client tempS3Client = new AmazonS3Client();
                    S3Object zipobject = tempS3Client.getObject(new GetObjectRequest(FrameworkAppConfig.S3_BUCKET_NAME, FrameworkAppConfig.S3_OBJECT_NAME_ZIP));
                    serverFileLastModified = zipobject.getObjectMetadata().getLastModified().getTime();
                } else {
                    URL ressourceUrl = new URL(FrameworkAppConfig.DATA_ZIP_URL);

                    HttpURLConnection connection = (HttpURLConnection) ressourceUrl.openConnection();
                    connection.connect();
                    serverFileLastModified = connection.getLastModified();
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only a known server time later than the stored one counts. Example: stored 0 and
            // server 1000 gives true; a failed request leaves -1, and a missing Last-Modified
            // header gives 0, both false.
            if (!(serverFileLastModified != -1 && serverFileLastModified > lastModified))
                getUpdateFromServer = false;
        }

        return getUpdateFromServer;
    }


    /**
     * Downloads one extra file into the web directory, then stores its server last-modified time
     * under a key made from its URL, the same key isNewAdditionalFileOnServerAvailable reads.
     */
    public static void biominDownloadSurvey(Context context) {
        DownloadFile.download(FrameworkAppConfig.BIOMIN_SURVEY_LOGGED_IN_FILE_URL,
                FrameworkAppConfig.getWWWDirFile(context, "/js/survey-data.js"),
                FrameworkAppConfig.getTempDirFile(context, null));


        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The URL's String hashCode in decimal, so one URL always maps to one preference entry.
        String prefKey = Integer.toString(FrameworkAppConfig.BIOMIN_SURVEY_LOGGED_IN_FILE_URL.hashCode());

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(FrameworkAppConfig.BIOMIN_SURVEY_LOGGED_IN_FILE_URL).openConnection();
            connection.connect();
            long serverFileLastModified = connection.getLastModified();
            connection.disconnect();

            editor.putLong(prefKey, serverFileLastModified);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the server's last-modified time is known and later than the value stored
     * under the URL's hash key, which reads as 0 if never stored.
     */
    public static boolean isNewAdditionalFileOnServerAvailable(Context context, String url) {
        boolean getUpdateFromServer = false;

        String prefKey = Integer.toString(url.hashCode());
        long lastModified = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE).getLong(prefKey, 0);
        long serverFileLastModified = -1;

        try {
            URL ressourceUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) ressourceUrl.openConnection();
            connection.connect();
            serverFileLastModified = connection.getLastModified();
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serverFileLastModified != -1 && serverFileLastModified > lastModified) {
            getUpdateFromServer = true;
        }

        return getUpdateFromServer;
    }


    /**
     * Deletes depth-first and stops at the first entry that can't be removed; a path that doesn't
     * exist returns false, which the calls above ignore.
     */
    public boolean deleteDirectory(File path) {
        if (path.isDirectory()) {
            String[] children = path.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(path, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return path.delete();
    }


    /**
     * Compares the server's version string with the installed versionName; any failure, such as a
     * name that isn't numeric, gives false.
     */
    public static boolean isNewApkOnServer(Context ctx, String apkVersionFromServer) {
        boolean newApk = false;
        try {
            PackageInfo infoApk = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            newApk = isHigherVersion(ctx, apkVersionFromServer, infoApk.versionName);
            Log.e("NEW APK", newApk +"  ###  " + apkVersionFromServer + " - " + infoApk.versionName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "" + e.getMessage());
        }
        return newApk;
    }

    /**
     * Compares dot-separated numbers left to right and returns at the first difference. Example:
     * new "1.10" against old "1.2" gives true, as 10 > 2; new "1.0" against old "1.0.1" gives
     * false. A null or non-numeric part throws inside the try and yields false.
     */
    public static boolean isHigherVersion(Context ctx, String newVersion, String oldVersion) {
        boolean forHigherVersion = false;
        try {
            // The argument is a regular expression, so the dot is escaped; a bare dot would match
            // every character.
            String[] oldParts = oldVersion.split("\\.");
            String[] newParts = newVersion.split("\\.");
            int i = 0;
            for (String oldPart : oldParts) {
                int oldNumber = Integer.valueOf(oldPart);
                if (newParts.length > i) {
                    int newNumber = Integer.valueOf(newParts[i]);
                    if (newNumber > oldNumber) return true;
                    if (newNumber < oldNumber) return false;
                }
                ++i;
            }
            // parts that the old version lacks count as 0, so 1.0.1 is above 1.0 and 1.0.0 is not
            for (; i < newParts.length; i++) {
                if (Integer.valueOf(newParts[i]) > 0) return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "" + e.getMessage());
        }
        return forHigherVersion;
    }


}
