/*
 * Bridges a WebView page and native listeners in both directions. An instance is exposed to page
 * script, which the inject scripts call as window.ANDROIDJSFUNCTIONS. Its @JavascriptInterface
 * methods pass each call on to every registered FanreportJavaScriptListener, except the user and
 * storage methods, which use only the first one. The static inject methods build javascript: URLs
 * that call page functions, and those functions call back into the bridge methods. Every String
 * argument placed between single quotes in those URLs goes through escapeJsString first. Listeners
 * are kept in registration order in a list that is only ever appended to.
 */
package com.dramero.advframework.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

public class JavaScriptFunctionsInterface {

    private static String LOG_TAG = JavaScriptFunctionsInterface.class
            .getSimpleName();

    /**
     * Iteration order is registration order, so the first element is the one the single-listener
     * methods (saveUser, getUser and the storage calls) talk to.
     */
    private ArrayList<FanreportJavaScriptListener> javaScriptListeners = new ArrayList<FanreportJavaScriptListener>();

    /**
     * The constructor's listener becomes the first element and stays first, because later
     * listeners are only appended.
     */
    public JavaScriptFunctionsInterface(FanreportJavaScriptListener javaScriptListener) {
        this.javaScriptListeners.add(javaScriptListener);
    }

    public void addFanreportJavaScriptListener(FanreportJavaScriptListener javaScriptListener) {
        this.javaScriptListeners.add(javaScriptListener);
    }

    /**
     * The listeners' addRemoveFavorite calls run before the closing call to
     * setFavoriteIconFunction.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void addRemoveFavoriteFunction(String returnValue, String originalUrl) {
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                javaScriptListener.addRemoveFavorite(returnValue, originalUrl);
            }
        }
        // The same values are passed on, so after addRemoveFavorite each listener also receives
        // isFavorite.
        setFavoriteIconFunction(returnValue, originalUrl);
    }
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setFavoriteIconFunction(String returnValue, String originalUrl) {
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                javaScriptListener.isFavorite(returnValue, originalUrl);
            }
        }
    }
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showButton(String returnValue, String buttonName) {
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                javaScriptListener.showButton(returnValue, buttonName);
            }
        }
    }
    /**
     * adminButtonID arrives as text and is parsed inside the loop, so a non-numeric value throws
     * NumberFormatException on the first listener and no listener is called.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showAdminButton(boolean isAdmin, String adminButtonID) {
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                javaScriptListener.showAdminButton(isAdmin, Integer.parseInt(adminButtonID));
            }
        }
    }
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getSessionInfos(String sessionId, String sessionName) {
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                javaScriptListener.getSessionInfos(sessionId, sessionName);
            }
        }
    }
    /**
     * Always true, which lets page script detect that it is running inside this Android bridge.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isAndroid() {
        return true;
    }

    /**
     * Only the first listener stores the user. The result is true when a listener exists and false
     * when the list is empty.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean saveUser(String userString) {
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            Iterator<FanreportJavaScriptListener> iterator = javaScriptListeners.iterator();
            if (iterator.hasNext()) {
                FanreportJavaScriptListener javaScriptListener = iterator.next();
                javaScriptListener.saveUser(userString);
                return true;
            }
        }

        return false;
    }
    /**
     * The loop breaks after one pass, so this returns the first listener's string, or "" when
     * there are no listeners.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getUser() {
        String r = "";
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                r =  javaScriptListener.getUserString();
                break;
            }
        }

        return r;
    }
    /**
     * Reads come only from the first listener, or "" when none is registered.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAppStorageVariable(String key) {
        String r = "";
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                r =  javaScriptListener.getAppStorageVariable(key);
                break;
            }
        }

        return r;
    }
    /**
     * Writes also go only to the first listener, the same one getAppStorageVariable reads from.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setAppStorageVariable(String key, String value) {
        if(javaScriptListeners != null && javaScriptListeners.size() > 0) {
            for (FanreportJavaScriptListener javaScriptListener :  javaScriptListeners) {
                javaScriptListener.setAppStorageVariable(key, value);
                break;
            }
        }

    }
    /**
     * The received markup is written to the log under LOG_TAG; nothing else is done with it.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void processHTML(String html, String currentUrl) {
        Log.i(LOG_TAG, html);
    }



    /**
     * The page's getLeagueInfos() result arrives as returnValue, and currentUrl comes back
     * unchanged as originalUrl.
     */
    public static void injectFanreportSaveRemoveFavoriteJavaScript(WebView webView, String currentUrl) {
        String javascript = "javascript:window.ANDROIDJSFUNCTIONS.addRemoveFavoriteFunction(getLeagueInfos(), '"+escapeJsString(currentUrl)+"');";
        callJSFunction(webView, javascript);
    }

    public static void injectReadHTMLSourceJavaScript(WebView webView, String currentUrl) {
        // The html element's inner markup is wrapped in head tags before it is handed to
        // processHTML.
        String javascript = "javascript:window.ANDROIDJSFUNCTIONS.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '"+escapeJsString(currentUrl)+"');";
        callJSFunction(webView, javascript);
    }

    public static void injectFanreportIsFavoriteJavaScript(WebView webView, String currentUrl) {
        String javascript = "javascript:window.ANDROIDJSFUNCTIONS.setFavoriteIconFunction(getLeagueInfos(), '"+escapeJsString(currentUrl)+"');";
        callJSFunction(webView, javascript);
    }

    public static void injectFanreportGetSessionInfosJavaScript(WebView webView, String currentUrl) {
        // Both values come from the page's User.getSession, and currentUrl is not placed in the
        // script.
        String javascript = "javascript:window.ANDROIDJSFUNCTIONS.getSessionInfos(User.getSession(\"sessionid\"), User.getSession(\"sessionname\"));";
        callJSFunction(webView, javascript);
    }

    public static void injectShowButtonJavaScript(WebView webView, String param) {
        String javascript = "javascript:window.ANDROIDJSFUNCTIONS.showButton(User.admin, '"+escapeJsString(param)+"');";
        callJSFunction(webView, javascript);
    }

    public static void injectShowAdminButtonJavaScript(WebView webView, Integer param) {
        // The Integer is quoted but not escaped, because its text holds only digits and an
        // optional sign. For example, 7 becomes '7', which showAdminButton parses back to 7.
        String javascript = "javascript:window.ANDROIDJSFUNCTIONS.showAdminButton(User.admin, '"+param+"');";
        callJSFunction(webView, javascript);
    }

    public static void injectFanreportUserIsValidJavaScript(WebView webView) {
    }

    public static void injectFanreportMediaUploadJavaScript(WebView webView, String encodedImage, String messageID, String type) {
        // This calls the page's own mediaUploadCallback directly rather than a bridge method.
        String javascript = "javascript:mediaUploadCallback('"+escapeJsString(encodedImage)+"', '"+escapeJsString(messageID)+"', '"+escapeJsString(type)+"');";
        callJSFunction(webView, javascript);
    }

    public static void injectLoginAgainJavaScript(WebView webView) {
        String javascript = "javascript:login();";
        callJSFunction(webView, javascript);
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029' || c == 0x7f) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Loading a javascript: URL runs the script in the page currently shown in the WebView.
     */
    private static void callJSFunction(WebView webView, String javascript) {
        javascript.replace("window.ANDROIDJSFUNCTIONS.", "INTERFACEFUNCTION.");
        webView.loadUrl(javascript);
    }
}
