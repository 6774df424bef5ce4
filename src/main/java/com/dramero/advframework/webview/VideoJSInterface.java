/*
 * Receives video data from page script and opens it natively. setVideoData parses the message with
 * JSONParser into a FanVideo and starts VideoActivity with it as the "fan_video" extra. When
 * parsing yields null, it shows a short German error toast instead.
 */
package com.dramero.advframework.webview;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dramero.advframework.datamodel.model.FanVideo;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.video.VideoActivity;

public class VideoJSInterface {
    /**
     * Serves as the Intent's source, as the starter of the activity and as the Toast's context.
     */
    Context mContext;

    public VideoJSInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void setVideoData(String message) {
        Log.e("CALLED", "INTERFACE message: "+message);
        FanVideo fanVideo = new JSONParser().parseFandeVideoString(message);
        if(fanVideo != null) {
            Intent startIntent = new Intent(mContext, VideoActivity.class);
            startIntent.putExtra("fan_video", fanVideo);
            mContext.startActivity(startIntent);
        }
        else {
            Toast.makeText(mContext, "Unbekanter Fehler aufgetreten. Sp\u00e4ter nochmal versuchen. ", Toast.LENGTH_SHORT).show();
        }
    }
}
