/*
 * Adds app-specific page hooks to the framework WebView client, chosen by substrings of the URL.
 * When a page starts, it adds share or favorite buttons to the activity menu, or lets gallery
 * pages rotate with the sensor. When a page finishes, it injects JavaScript helpers and, once per
 * client, calls showAds() on the index page.
 */
package com.dramero.advframework.fanreport;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.dramero.advframework.BaseWebViewActivity;
import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.datamodel.model.TabDef;
import com.dramero.advframework.fanreport_de.R;
import com.dramero.advframework.webview.AdvWebViewClient;
import com.dramero.advframework.webview.JavaScriptFunctionsInterface;

import java.util.ArrayList;

public class AdvWebViewClientExtended extends AdvWebViewClient{

    /**
     * Starts true and is cleared on the first finished load whose URL contains "index.html".
     * Nothing sets it back, so each client instance shows ads once.
     */
    private boolean showAd = true;

    public AdvWebViewClientExtended(BaseWebViewActivity context, ArrayList<TabDef> topTabsList) {
        super(context, topTabsList);
    }

    @Override
    protected void onPageStartedCallAdditionalStuff(WebView webView, String url, Bitmap favicon){

        // Matches the flag anywhere in the URL, for example "page.html?sharebutton=true".
        if (url.contains("sharebutton=true")){
            context.advMenuAddButton(R.id.SHARE_BTN_ITEM_ID, "share", "",
                    com.dramero.advframework.R.drawable.icon_share, true, -1);

        }

        //runden.html, newsgallery.html, tabelle.html, media.html, transfer.html
        if (url.contains("/runden.html") || url.contains("/newsgallery.html") || url.contains("/tabelle.html") || url.contains("/media.html") || url.contains("/transfer.html")){
            // The check comes first, so "/newsgallery.html" gets a favorite button. It could not
            // reach the next branch anyway, because "/gallery.html" needs a slash right before
            // "gallery".
            context.advMenuAddButton(R.id.FAVORITE_BTN_ITEM_ID, context.getString(R.string.btn_favorite), "",
                    R.drawable.icon_star, true, -1);
        } else if (url.contains("/gallery.html")){

            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // showAd is cleared before the script call, so later loads of index.html never call
        // showAds() again.
        if (showAd & url.contains("index.html")) {
            showAd = false;
            view.loadUrl("javascript:showAds()");
        }
    }

    @Override
    protected void onPageFinishedAdditionalStuff(WebView view, String url){
        // The validity script is injected only when the app registered itself as FANREPORT, which
        // ApplicationAdv does at startup.
        if (FrameworkAppConfig.currentProjectUsingLibrary == FrameworkAppConfig.KnownProjectUsingLibrary.FANREPORT) {
            if (view!=null){
                //Injected into every page
                JavaScriptFunctionsInterface.injectFanreportUserIsValidJavaScript(view);

            }
        }

        //runden.html, newsgallery.html, tabelle.html, media.html, transfer.html
        if (url.contains("/runden.html") || url.contains("/newsgallery.html") || url.contains("/tabelle.html") || url.contains("/media.html") || url.contains("/transfer.html")) {
            // Runs for the same five pages that received the favorite button when they started
            // loading.
            JavaScriptFunctionsInterface.injectFanreportIsFavoriteJavaScript(view, url);
        }
    }


}
