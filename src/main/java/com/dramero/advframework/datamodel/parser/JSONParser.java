/*
 * Converts between JSON and the framework's model objects with one Jackson ObjectMapper, set up in
 * the constructor to ignore JSON fields the model classes do not declare. String inputs (news, fan
 * video) go straight to readValue. Stream inputs (config, zip info, buttons) are wrapped in a
 * streaming JsonParser from the shared JsonFactory first. The parse methods catch and log their
 * failures and return null, so callers must check for null. The zip info object also goes to and
 * from a file in the app root directory: saveZipInfoJson writes it, and the two local-read methods
 * read it back through readFile.
 */
package com.dramero.advframework.datamodel.parser;

import android.content.Context;
import android.util.Log;

import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.datamodel.model.ButtonsJson;
import com.dramero.advframework.datamodel.model.ConfigJson;
import com.dramero.advframework.datamodel.model.FanVideo;
import com.dramero.advframework.datamodel.model.News;
import com.dramero.advframework.datamodel.model.ZipInfoJson;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class JSONParser {
    /**
     * Static, so the static helpers saveZipInfoJson and readFile can log with it as well.
     */
    static final String TAG = JSONParser.class.getSimpleName();

    public enum ObjectType {
        TABDEF
    }

    /**
     * Each JSONParser builds its own mapper, and every parse and serialise method of that instance
     * uses it.
     */
    ObjectMapper mapper;
    JsonFactory jsonFactory;

    public JSONParser() {
        mapper = new ObjectMapper();
        // Without this, a single extra field in the server JSON would make readValue throw, and
        // the caller would get null instead of a model.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonFactory = new JsonFactory();
    }

    /**
     * Any parse failure is only logged, so the caller receives null rather than an exception.
     */
    public News parseNewsString(String news) {
        News n = null;
        try {
            n = mapper.readValue(news, News.class);
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing News JSON: " + e.getMessage());
        }
        return n;
    }

    public FanVideo parseFandeVideoString(String video) {
        FanVideo fanVideo = null;
        try {
            fanVideo = mapper.readValue(video, FanVideo.class);
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing FanVideo JSON: " + e.getMessage());
        }
        return fanVideo;
    }

    /**
     * The parser and the stream are closed only when reading succeeds, because both close calls
     * come after readValue inside the try.
     */
    public ConfigJson parseConfigJson(InputStream in) {

        ConfigJson configJson = null;
        JsonParser jp;
        try {
            jp = jsonFactory.createJsonParser(in);
            configJson = mapper.readValue(jp, ConfigJson.class);
            jp.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing Config JSON: " + e.getMessage());
        }
        return configJson;

    }
    /**
     * Follows the same steps and null-on-failure rule as parseConfigJson.
     */
    public ZipInfoJson parseZipInfoJson(InputStream in) {
        ZipInfoJson zipInfoJson = null;

        JsonParser jp;
        try {
            jp = jsonFactory.createJsonParser(in);
            zipInfoJson = mapper.readValue(jp, ZipInfoJson.class);
            jp.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing ZipInfo JSON: " + e.getMessage());
        }
        return zipInfoJson;
    }
    /**
     * Follows the same steps and null-on-failure rule as parseConfigJson.
     */
    public ButtonsJson parseButtonsJson(InputStream in) {
        ButtonsJson buttonsJson = null;

        JsonParser jp;
        try {
            jp = jsonFactory.createJsonParser(in);
            buttonsJson = mapper.readValue(jp, ButtonsJson.class);
            jp.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing Buttons JSON: " + e.getMessage());
        }
        return buttonsJson;
    }


    /**
     * Returns the body only on HTTP 200. A null URL, any other status (for example 404) or an
     * exception all give the empty string, never null.
     */
    private String getJSONResponseForLogging(URL reqUrl, String reqUrlParams) {
        HttpURLConnection connection = null;
        String response = "";

        if (reqUrl != null) {
            connection = getJSONURLConnection(reqUrl, reqUrlParams);
        }

        try {
            // getResponseCode sends the request if it has not been sent yet. The POST body was
            // already written by getJSONURLConnection.
            if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                StringWriter writer = new StringWriter();
                // The response bytes are decoded as UTF-8 whatever charset the server declares.
                IOUtils.copy(in, writer, "UTF-8");
                response = writer.toString();
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
        return response;
    }

    /**
     * Opens a POST connection and writes urlParameters as the form-encoded body before returning,
     * so the caller only has to read the response. Returns null only when openConnection fails.
     */
    private HttpURLConnection getJSONURLConnection(URL url, String urlParameters) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (connection != null) {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // With redirects off, a 3xx reply reaches the caller as it is, and
            // getJSONResponseForLogging then returns the empty string.
            connection.setInstanceFollowRedirects(false);

            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);

            if (urlParameters != null) {
                try {
                    // Content-Length must count encoded bytes, not characters: "a=ü" is 3
                    // characters but 4 UTF-8 bytes.
                    byte[] data = urlParameters.getBytes("utf-8");
                    connection.setRequestProperty("Content-Length", "" + Integer.toString(data.length));
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    wr.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() + "");
                }

            }

        }

        return connection;
    }

    /**
     * Static, so it creates a throwaway JSONParser just to serialise the object, then writes the
     * text to the info file named by FrameworkAppConfig.INFO_ZIP_FILE_NAME.
     */
    public static void  saveZipInfoJson(ZipInfoJson zipInfoJson, Context ctx){
        JSONParser jp = new JSONParser();
        String strZipInfo = jp.getJSONStringForZipInfo(zipInfoJson);
        try {
            File zipInfoJsonFile = FrameworkAppConfig.getRootDirFile(ctx, FrameworkAppConfig.INFO_ZIP_FILE_NAME);
            // Not in append mode, so any earlier contents of the info file are replaced.
            FileOutputStream fOut = new FileOutputStream(zipInfoJsonFile);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(strZipInfo);
            osw.flush();
            osw.close();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Returns null when Jackson cannot serialise the object.
     */
    public String getJSONStringForZipInfo(ZipInfoJson zipInfoJson){
        String json = null;
        try {
            json = mapper.writeValueAsString(zipInfoJson);
        }catch (JsonProcessingException e){
            Log.e(TAG, e.getMessage() + "");
        }
        return json;
    }

    /**
     * Returns null when the info file does not exist or its contents fail to parse.
     */
    public ZipInfoJson getLocalSavedZipInfoJson(Context ctx){

        File oldLocalInfo = FrameworkAppConfig.getRootDirFile(ctx, FrameworkAppConfig.INFO_ZIP_FILE_NAME);
        String json = null;
        if (oldLocalInfo.exists()) {
            json =  readFile(oldLocalInfo);
        }
        ZipInfoJson zipInfoJson = null;
        if (json != null){
            try {
                zipInfoJson = mapper.readValue(json, ZipInfoJson.class);
            }catch(IOException e){
                Log.e(TAG, e.getMessage() + "");
            }
        }
        return zipInfoJson;
    }
    /**
     * Reads the same local info file as getLocalSavedZipInfoJson and behaves identically; the
     * server's info file is fetched by DownloadUnzipParseZipFileAsync.getZipInfoJsonFromServer.
     */
    public ZipInfoJson getServerZipInfoJson(Context ctx){
        File oldLocalInfo = FrameworkAppConfig.getRootDirFile(ctx, FrameworkAppConfig.INFO_ZIP_FILE_NAME);
        String json =  null;
        if (oldLocalInfo.exists()) {
            json = readFile(oldLocalInfo);
        }
        ZipInfoJson zipInfoJson = null;
        if (json != null) {
            try {
                zipInfoJson = mapper.readValue(json, ZipInfoJson.class);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() + "");
            }
        }
        return zipInfoJson;
    }


    /**
     * Reads line by line and rejoins the lines with '\n', so "{}" with no final newline comes back
     * as "{}\n" and "\r\n" endings become "\n"; JSON parsing is unaffected. An open or read error
     * is logged and gives the empty string.
     */
    private static String readFile(File file){
        String json = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            StringBuilder inputStringBuilder = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader bufferedReader = new BufferedReader(new     InputStreamReader(fis));
            String line = bufferedReader.readLine();
            while (line != null) {
                inputStringBuilder.append(line).append('\n');
                line = bufferedReader.readLine();
            }
            bufferedReader.close();

            json = inputStringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage() + "");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
        }
        return json;
    }
}
