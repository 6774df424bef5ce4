/*
 * Hosts a WebView that shows local www pages or remote pages, exposes Java objects to page
 * JavaScript, and keeps a URL history stack, a dynamic action-bar menu, pending media uploads and
 * the last shared news item. onCreate configures the WebView and may derive homeUrl from the
 * intent extras. Links go through buildFullUri and then handleURLRequest, which either loads the
 * page in place or opens SimpleWebViewActivity. JavaScript callbacks change advMenuItems under
 * menuLock and then call refreshMenu, which rebuilds the menu on the UI thread. The chrome client
 * parses alert text into newsObject, which shareData later turns into share intents, and
 * onSaveInstanceState writes out the history, home URL, menu items and current URL that onCreate
 * reads back.
 */
package com.dramero.advframework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dramero.advframework.FrameworkAppConfig.KnownProjectUsingLibrary;
import com.dramero.advframework.datamodel.model.AdvMenuItemDef;
import com.dramero.advframework.datamodel.model.News;
import com.dramero.advframework.datamodel.model.SupportedLanguage;
import com.dramero.advframework.datamodel.model.WebViewTags;
import com.dramero.advframework.datamodel.parser.FanreportJSONParser;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.util.MediaUploads;
import com.dramero.advframework.util.Tools;
import com.dramero.advframework.webview.FanreportJavaScriptListener;
import com.dramero.advframework.webview.JavaScriptFunctionsInterface;
import com.dramero.advframework.webview.VideoJSInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/** 
 * Base activity that holds a WebView
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class BaseWebViewActivity extends BaseActivity implements FanreportJavaScriptListener{
    // Activity arguments
    public static String ARGUMENT_URI = "ARGUMENT_URI";
    public static String ARGUMENT_GET_PARAMETERS = "ARGUMENT_GET_PARAMETERS";
    // Private vars   	
    private final String LOG_TAG = getClass().getSimpleName();

    // media handling
    private MediaUploads mediaUploads = null;

    // SharedPreferences keys
    public static String PREF_KEY_USERSTRING = "PREF_KEY_USERSTRING";
    // Prepended to every key in set/getAppStorageVariable, so variable "foo" is stored as
    // "CUSTOMfoo" in the same preferences file that holds PREF_KEY_USERSTRING, keeping page
    // variables apart from the user string.
    public static String PREF_KEY_CUSTOM_PREFIX = "CUSTOM";

    // Activity arguments
    public static String ARGUMENT_IS_STARTUP_ACTIVITY = "ARGUMENT_IS_STARTUP_ACTIVITY";
    // Read in onCreate; the language dialog appears only if this is true, the AFXT language
    // function is registered and supportedLanguages is non-empty.
    public static String ARGUMENT_PROMPT_CHOOSE_LANGUAGE_SETTINGS = "ARGUMENT_PROMPT_CHOOSE_LANGUAGE_SETTINGS";

    // Used as a stack: wVAddHistoryEntry pushes at the end and wVGoBackInHistory pops the last
    // entry. It is written to and read back from the saved instance state.
    ArrayList<String> webViewHistory = new ArrayList<String>();     // implementing history. String because history will be url list
    // Every one of the four wV history methods takes this monitor before touching webViewHistory.
    Object wvHistoryLock = new Object();                            // to synchronize access
    // Guards advMenuItems. refreshMenu takes it on the calling thread and again inside its UI
    // runnable; Java monitors are reentrant, so this nesting does not block a caller that already
    // holds it on the UI thread.
    Object menuLock = new Object();                                 // to synchronize access

    // The title works as the key: advMenuAddButton rejects a second item with an equal title, and
    // advMenuRemoveButton removes by title.
    ArrayList<AdvMenuItemDef> advMenuItems = new ArrayList<AdvMenuItemDef>();

    // Stays null unless the activity is started as the startup activity or restored. It becomes an
    // empty string when started as startup without an ARGUMENT_URI.
    protected String homeUrl = null;

    // internal vars
    Menu menu;
    // Set by onCreate when it reloads a saved URL. onResume reads it to skip its refresh check
    // once, then clears it.
    public boolean isJustRestoreWebViewInstanceState = false;   // used to not reload url after a device rotation
    // Cleared at the end of the first onResume, so the refresh check in onResume only runs on
    // later resumes of the same instance.
    private boolean activityJustCreated = true;                 // are we created or are we being recreated after a screen rotation? (If we are recreated, onResume will be called too)
    private String lastUrl = null;


    // onSaveInstanceState keys
    String WV_HISTORY_KEY = "WV_HISTORY_KEY";
    String HOME_KEY = "HOME_KEY";
    String MENU_ITEMS_KEY = "MENU_ITEMS_KEY";
    // Holds webView.getUrl() at save time. onCreate reloads that URL after stripping its
    // transition parameter.
    String CURRENT_WEBVIEW_URL_KEY = "CURRENT_WEBVIEW_URL_KEY";

    ProgressDialog progressDialog;
    WebView webView;
    // Last news item parsed from a JavaScript alert. It is null until a page alerts, and shareData
    // does nothing while it is null.
    private News newsObject;

    Handler handler = new Handler();
    Runnable stopProgressDialogRunnable = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String savedInstanceStateWebViewUrl = null;
        // A non-null bundle means the activity is being recreated. finish() only marks it to
        // close, so execution goes on: the saved fields below are still copied and the WebView is
        // still set up while StartupActivity is launched.
        if (savedInstanceState != null) {
            finish();
            // Passing 0 and 0 suppresses the closing animation, matching the no-animation flag on
            // the new StartupActivity intent.
            overridePendingTransition(0, 0);
            Intent i = new Intent(BaseWebViewActivity.this, StartupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);

            // The null checks keep the empty default lists when a key is absent from the bundle.
            ArrayList<String> wvTmp = savedInstanceState.getStringArrayList(WV_HISTORY_KEY);
            if (wvTmp != null)
                this.webViewHistory = wvTmp;

            ArrayList<AdvMenuItemDef> menTmp = savedInstanceState.getParcelableArrayList(MENU_ITEMS_KEY);
            if (menTmp != null)
                this.advMenuItems = menTmp;

            // May set homeUrl to null if null was saved.
            this.homeUrl = savedInstanceState.getString(HOME_KEY);
            savedInstanceStateWebViewUrl = savedInstanceState.getString(CURRENT_WEBVIEW_URL_KEY);
        }

        // This should be called before adding content to this window (Activity)
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // get arguments
        Bundle b = getIntent().getExtras();
        // Extras can be missing entirely, in which case homeUrl stays as restored or null and no
        // language prompt appears.
        if (b != null) {

            if (FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTChooseLanguageSettings")) {
                boolean promptChooseLanguageSettings = b.getBoolean(ARGUMENT_PROMPT_CHOOSE_LANGUAGE_SETTINGS, false);
                if (promptChooseLanguageSettings)
                    if (FrameworkAppConfig.supportedLanguages != null && FrameworkAppConfig.supportedLanguages.size() > 0)
                        buildAlertMessageChooseLanguage();
            }
            boolean isStartupActivity = b.getBoolean(ARGUMENT_IS_STARTUP_ACTIVITY, false);
            if (isStartupActivity) {
                homeUrl = "";

                String page = b.getString(ARGUMENT_URI);
                if (page != null && page.length() > 0)
                    homeUrl = buildFullUri(page);
            }
        }

        // Logs null when there are no extras, rather than dereferencing b.
        Log.i("", "OnCreate called with url: "+(b != null ? b.getString(ARGUMENT_URI) : null));
        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.wvMainContent);

        // JavaScript and DOM storage are required for the bridge objects added below and for pages
        // that keep state.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setNeedInitialFocus(false);
        // With no cache mode and the app cache disabled, each load reads the content again, so a
        // reload in onResume shows current data.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Remote WebView debugging is enabled only on KitKat or later and only when the
        // application info has the debuggable flag set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // on older devices, take focus on touch so input fields in the page receive key events
            webView.requestFocus(View.FOCUS_DOWN);
            // The listener returns false, so the WebView still gets every touch event; it only
            // adds a focus request on down and up.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus())
                                v.requestFocus();
                            break;
                    }
                    return false;
                }
            });
        }

        // Page scripts reach these Java objects under the given global names, e.g.
        // window.ANDROIDJSFUNCTIONS and window.VIDEOINTERFACE.
        webView.addJavascriptInterface(new JavaScriptFunctionsInterface(this), "ANDROIDJSFUNCTIONS");
        webView.addJavascriptInterface(new VideoJSInterface(this), "VIDEOINTERFACE");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // we set allowUniversalAccessFromFileURLs only if possible (audio/video need this for local content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // The chrome client is where console messages and alerts are intercepted for share data.
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setBackgroundColor(Color.WHITE);

        // Example of the regex: "a.html?transition=modal&id=3" becomes "a.html?id=3", because the
        // lazy match runs up to and including the next & or ;. A trailing
        // "a.html?id=3&transition=push" becomes "a.html?id=3&".
        if (savedInstanceStateWebViewUrl != null) {
            isJustRestoreWebViewInstanceState = true;
            webView.loadUrl(savedInstanceStateWebViewUrl.replaceAll("(?<=[?&;])transition=.*?($|[&;])",""));
        }
    }

    /**
     * used to communicate with the JavaScript interface 'ANDROIDJSFUNCTIONS'. will be called by javascript
     * @param sessionId - session id
     * @param sessionName - session name
     */
    @Override
    public void getSessionInfos(final String sessionId, final String sessionName) {
        // Bridge callbacks arrive off the UI thread, so the work is posted to it. The session is
        // copied into the pending upload, the upload starts, and the pending slot is cleared. A
        // pending upload must therefore be set before JavaScript calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                getMediaUploads().mediaDataWaitingForUpload.sessionId = sessionId;
                getMediaUploads().mediaDataWaitingForUpload.sessionName = sessionName;
                getMediaUploads().startPhotoUpload();
                getMediaUploads().mediaDataWaitingForUpload = null;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // The same keys are read in onCreate. The menu items are saved as parcelables, so their
        // state, including assigned item ids, survives recreation.
        icicle.putStringArrayList(WV_HISTORY_KEY, webViewHistory);
        icicle.putString(HOME_KEY, homeUrl);
        icicle.putParcelableArrayList(MENU_ITEMS_KEY, advMenuItems);
        icicle.putString(CURRENT_WEBVIEW_URL_KEY, webView.getUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes only on a resume that follows an earlier resume, is not the one right after a
        // restore reload, and has a loaded URL.
        if (!activityJustCreated && !isJustRestoreWebViewInstanceState && webView != null && webView.getUrl() != null) {
            String url = webView.getUrl();
            // External links are never reloaded. A refresh also needs a basic config with a
            // refresh list.
            if (!FrameworkAppConfig.isExternalLink(url) && FrameworkAppConfig.frameworkBasicConfig != null  && FrameworkAppConfig.frameworkBasicConfig.getRefresh() != null) {
                for (String urlToBeRefreshed : FrameworkAppConfig.frameworkBasicConfig.getRefresh()) {
                    // Each list entry is a substring. With entry "news/", ".../news/detail.html"
                    // reloads but ".../news/index.html" does not, because the three named pages
                    // are excluded. Only the first matching entry triggers a single reload.
                    if (url.contains(urlToBeRefreshed) && !url.contains("newsgallery.html") && !url.contains("index.html") && !url.contains("runden.html")) {
                        Log.e(LOG_TAG, "Refresh: "+urlToBeRefreshed);
                        webView.reload();
                        break;
                    }
                }
            }
        }
        // Both flags are reset on every resume, so the restore skip applies only once and later
        // resumes run the check.
        this.isJustRestoreWebViewInstanceState = false;
        this.activityJustCreated = false;
    }

    public void loadLink(String link) {
        // Relative links are resolved first, so handleURLRequest always gets a full URI.
        String linkToLoad = buildFullUri(link);
        handleURLRequest(linkToLoad);
    }

    public String buildFullUri(String link) {
        Log.e("buildFullUri", "" + link);
        String linkToLoad;
        // absolute uri?
        if (link.startsWith("http") || link.startsWith("file://") || link.startsWith("javascript") || link.startsWith("appfunct://")) {
            linkToLoad = link;
        }
        else linkToLoad = "file://" + FrameworkAppConfig.getWWWDirFile(this, link); // path is relative to the main www directory

        // Patch for Mycofix: show survey if we are logged in.
        if (FrameworkAppConfig.currentProjectUsingLibrary == KnownProjectUsingLibrary.BIOMIN_MYCOFIX) {
            // Do we get the survey page?
            if (linkToLoad.contains(FrameworkAppConfig.getWWWDirFile(this, "survey" + File.separator + "index.html").toString())) {
                // Do we are logged?
                if (FrameworkAppConfig.isLoggedIn(this)) {
                    // set parameter: loggedIn=true
                    if (linkToLoad.contains("index.html?"))
                        linkToLoad = linkToLoad + "&loggedin=true";
                    else
                        linkToLoad = linkToLoad + "?loggedin=true";
                }
            }
        }
        return linkToLoad;
    }




    /**
     * @param page
     * @return true if the page was opened in a modal SimpleWebViewActivity, false otherwise
     */
    private boolean handleURLRequest(String page) {
        // Stays false unless the modal branch runs. Transition values other than push or modal
        // load nothing and return false.
        boolean openedModally = false;

        String transitionStyle = WebViewTags.getValue(page, "transition", this);

        // If link is external, show SimpleWebViewActivity
        if (FrameworkAppConfig.isExternalLink(page)) {
            startSimpleWebViewActivity(BaseWebViewActivity.this, page, true);

        } else if (transitionStyle == null) {
            // No transition tag and "push" both load the page in this WebView.
            webView.loadUrl(page);

        } else if (transitionStyle.equals("push")) {
            webView.loadUrl(page);

        } else if (transitionStyle.equals("modal")) {
            // A modal page opens in its own SimpleWebViewActivity, leaving this WebView's page
            // unchanged.
            startSimpleWebViewActivity(BaseWebViewActivity.this, page, false);
            openedModally = true;
        }

        return openedModally;

    }

    // FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context. IS_EXTERNAL_LINK is only put when
    // true, so the receiver sees it as absent otherwise.
    static public void startSimpleWebViewActivity(Context ctx, String url, boolean isExternalLink) {
        Intent i = new Intent(ctx, SimpleWebViewActivity.class);
        i.putExtra(SimpleWebViewActivity.ARGUMENT_URI, url);
        if (isExternalLink)
            i.putExtra(SimpleWebViewActivity.IS_EXTERNAL_LINK, true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }


    // Hooks console messages and alerts so that share data from the page can be pulled into
    // newsObject.
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Only the exact message "adding ad" is logged, with its source line and id.
            if (cm.message().equals("adding ad"))
                Log.e("Client OnConsole", cm.message() + " - " + cm.lineNumber() + " - " + cm.sourceId());
            // On any console message from a page whose URL contains sharebutton=true,
            // getShareData() is evaluated and its result alerted, which onJsAlert then parses. The
            // catch covers getUrl() being null.
            try {
                if (webView.getUrl().contains("sharebutton=true")) {
                    webView.loadUrl("javascript:alert(getShareData())");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true marks every console message as handled.
            return true;
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // Every alert text is parsed as news JSON, replacing newsObject. Confirming lets the
            // page script go on, and returning true suppresses the native alert dialog.
            newsObject = new JSONParser().parseNewsString(message);
            result.confirm();
            return true;
        }

    }


    /**
     * WebViews allow you to go back so we keep track of pages visited, but the back from code (not from the back button) needs special code
     * depending on the type of Activity we are going back.
     */
    public void wVClearHistory() {
        // Clears all stored URLs, so the next wVGoBackInHistory returns null.
        synchronized (wvHistoryLock) {
            webViewHistory.clear();
        }
    }

    public void wVAddHistoryEntry(String url) {
        synchronized (wvHistoryLock) {
            webViewHistory.add(url);
        }
    }

    public String wVGoBackInHistory() {
        String url = null;
        synchronized (wvHistoryLock) {
            // An empty history returns null; otherwise the most recent URL is removed and
            // returned.
            if (webViewHistory.size() > 0) {
                url = webViewHistory.get(webViewHistory.size() - 1);
                webViewHistory.remove(webViewHistory.size() - 1);
            }
        }
        return url;
    }

    // Size is read under the same lock as add and remove.
    public int wVHistorySize() {
        synchronized (wvHistoryLock) {
            return webViewHistory.size();
        }
    }

    // override this method for custom tags management
    protected void setWebViewNavigationTag() {
        // Marks the WebView with a going-back tag when the current page was reached with a push
        // transition. Pages without a URL or with another transition leave the tag unchanged.
        String currentUrl = webView.getUrl();
        if (currentUrl != null) {
            String transitionStyle = WebViewTags.getValue(currentUrl, "transition", this);
            if (transitionStyle != null) {
                if (transitionStyle.equals("push")) {
                    webView.setTag(R.id.NAVIGATION, "GOING_BACK_PUSH_TRANSITION");
                }
            }
        }
    }

    /**
     * Append a new button to the action bar and enable it
     *
     * @param id          Unique identifier for the new button.
     * @param title       The title of the button to be added.
     * @param url         The url that will bring the user to this page
     * @param icon        The resource id of the icon
     * @param unlocked    Is the page unlocked?
     * @param afxtBtnId   The button id of AFXT for 'showButton(...)' function
     */
    public void advMenuAddButton(int id, String title, String url, Integer icon, boolean unlocked, int afxtBtnId) {
        // A null title or url adds nothing and does not refresh the menu.
        synchronized (menuLock) {
            if (title == null || url == null)
                return;

            AdvMenuItemDef advMenuItem = new AdvMenuItemDef(title, url, id, unlocked);
            advMenuItem.setAfxtButtonId(afxtBtnId);

            if (icon != null)
                advMenuItem.setIconId(icon);

            // Duplicates are found by title alone, so a second item with the same title but a
            // different url or id is dropped.
            boolean alreadyPresent = false;
            for (AdvMenuItemDef currentItem : advMenuItems) {
                if (currentItem.getTitle().equals(title)) {
                    alreadyPresent = true;
                    break;
                }
            }

            if (!alreadyPresent) {
                advMenuItems.add(advMenuItem);
                // The menu is rebuilt only when the list actually changed.
                refreshMenu();
            }
        }

    }

    // Remove all buttons
    public void advMenuRemoveAllButtons() {
        synchronized (menuLock) {
            // For Fanreport, every item except the one titled with the favorite-button string is
            // removed. Other projects clear the whole list.
            if (FrameworkAppConfig.currentProjectUsingLibrary == KnownProjectUsingLibrary.FANREPORT) {
                ArrayList<AdvMenuItemDef> toRemove = new ArrayList<>();
                for (AdvMenuItemDef currentItem : advMenuItems) {
                    if(!currentItem.getTitle().equals(getString(R.string.btn_favorite))) {
                        toRemove.add(currentItem);
                    }
                }
                advMenuItems.removeAll(toRemove);
            } else {
                advMenuItems.clear();
            }
        }

        // Called after the lock is released; refreshMenu takes the lock again itself.
        refreshMenu();
    }

    // Remove the button
    public void advMenuRemoveButton(String title) {
        synchronized (menuLock) {
            // i counts loop steps so it ends at the index of the first item with a matching title.
            // Only that first match is removed.
            int i = -1;
            boolean found = false;
            for (AdvMenuItemDef currentItem : advMenuItems) {
                i++;
                if (currentItem.getTitle().equals(title)) {
                    Log.d("menuRemoveButton", title);
                    found = true;
                    break;
                }
            }

            // Delete the matching menu item and refresh the menu
            if (found) {
                advMenuItems.remove(i);
                Log.e("removed title and index", title+"   "+i);
                refreshMenu();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu so later refreshMenu calls can rebuild it; until this runs, refreshMenu
        // does nothing.
        this.menu = menu;
        refreshMenu();
        return true;
    }

    // Rebuilds the whole menu from advMenuItems each time. Any item with id -1 is given a random
    // id, which is stored back on the item so onOptionsItemSelected can match it later.
    protected void refreshMenu() {
        if (menu != null) {
            synchronized (menuLock) {
                // We need to do the refresh on the UI-Thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (menuLock) {
                            menu.clear();
                            int orderNum = 0;
                            boolean showItem;
                            Random random = new Random();

                            for (AdvMenuItemDef advMenuItem : advMenuItems) {
                                showItem = true;
                                // For Fanreport, only unlocked items are shown; other projects
                                // show every item.
                                if (FrameworkAppConfig.currentProjectUsingLibrary == KnownProjectUsingLibrary.FANREPORT) {
                                    showItem = advMenuItem.isUnlocked();
                                }
                                if (showItem) {
                                    if(advMenuItem.getItemId() == -1) {
                                        advMenuItem.setItemId(random.nextInt());
                                    }
                                    MenuItem menuItem = menu.add(Menu.NONE, advMenuItem.getItemId(), orderNum, advMenuItem.getTitle());
                                    // Items with an icon show the scaled icon; items without one
                                    // show their title text in the action bar.
                                    if (advMenuItem.getIconId() != -1) {
                                        menuItem.setIcon(Tools.scaleIconDrawable(BaseWebViewActivity.this, getResources().getDrawable(advMenuItem.getIconId())));
                                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                    } else // user will see the menu with its title
                                    {
                                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                                    }
                                    orderNum++;
                                }
                            }
                            // The fixed entries follow the custom items. With two visible items,
                            // info gets order 2, clear cache 3 and language, if registered, 4.
                            menu.add(Menu.NONE, R.id.INFO_ITEM_ID, orderNum++, R.string.options_menu_info);
                            menu.add(Menu.NONE, R.id.CLEAR_CACHE_ITEM_ID, orderNum++, R.string.options_menu_clear_cache);
                            if (FrameworkAppConfig.hasRegisteredToUseAfxtFuntion(FrameworkAppConfig.AFXT_CHOOSE_LANGUAGE_SETTINGS))
                                menu.add(Menu.NONE, R.id.CHOOSE_APP_LANGUAGE_ITEM_ID, orderNum++, R.string.titleChooseLanguage);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // The fixed ids are checked first. Any other id is matched against every custom item, and
        // each match loads its url. The method returns true in every case.
        synchronized (menuLock) {
            if (item.getItemId() == R.id.INFO_ITEM_ID) {
                Intent intent = new Intent(BaseWebViewActivity.this, DisplayDataActivity.class);
                startActivity(intent);
            } else if (item.getItemId() == R.id.CHOOSE_APP_LANGUAGE_ITEM_ID) {
                buildAlertMessageChooseLanguage();
            } else if (item.getItemId() == R.id.CLEAR_CACHE_ITEM_ID) {
                Tools.trimCache(this);
            } else if (item.getItemId() == R.id.FAVORITE_BTN_ITEM_ID) {
                // we have set up a JavaScript interface in our webview, let's use it
                JavaScriptFunctionsInterface.injectFanreportSaveRemoveFavoriteJavaScript(webView, webView.getUrl());
            } else if (item.getItemId() == R.id.SHARE_BTN_ITEM_ID)
                shareData();
                // If AFX's custom button/menuitem
            else {
                for (AdvMenuItemDef advMenuItem : advMenuItems) {
                    if (item.getItemId() == advMenuItem.getItemId())
                        loadLink(advMenuItem.getUrl());
                }
            }
        }
        return true;
    }

    private void shareData() {
        // Does nothing until a page has delivered news data through an alert.
        if (newsObject != null) {
            getResources();

            // The body is title, blank line, teaser, blank line, url, with missing parts skipped;
            // an item with only a url gives just the url.
            String htmlMsg = "";
            if (newsObject.getTitle() != null) {
                htmlMsg += newsObject.getTitle() + "\n\n";
            }
            if (newsObject.getTeaser() != null) {
                htmlMsg += newsObject.getTeaser() + "\n\n";
            }
            if (newsObject.getUrl() != null) {
                htmlMsg += newsObject.getUrl();
            }

            Log.e("HTML to send", htmlMsg);

            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, htmlMsg);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fanreport");
            emailIntent.setType("text/html");

            PackageManager pm = getPackageManager();
            // Only used to query which installed activities accept text/plain; the chooser itself
            // is built around emailIntent.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            Intent openInChooser = Intent.createChooser(emailIntent, "Teilen");

            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label, append it, and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                // Package names containing android.email narrow emailIntent to that package.
                // Facebook, WhatsApp and Gmail get their own LabeledIntent with tailored text.
                if (packageName.contains("android.email")) {
                    emailIntent.setPackage(packageName);
                } else if (packageName.contains("facebook") ||
                        packageName.contains("com.whatsapp") ||
                        packageName.contains("android.gm")) { // check for Gmail app
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    if (packageName.contains("com.whatsapp")) {
                        // WhatsApp gets the title and url on two lines, Facebook only the url, and
                        // Gmail the full body with a subject as text/html.
                        intent.putExtra(Intent.EXTRA_TEXT, checkString(newsObject.getTitle()) + "\n" + newsObject.getUrl());
                    } else if (packageName.contains("facebook")) {
                        intent.putExtra(Intent.EXTRA_TEXT, newsObject.getUrl());
                    } else if (packageName.contains("android.gm")) { // If Gmail shares email
                        intent.putExtra(Intent.EXTRA_TEXT, htmlMsg);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Fanreport");
                        intent.setType("text/html");
                    }
                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                }
            }
            // convert intentList to array
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

            // EXTRA_INITIAL_INTENTS puts the tailored app intents at the top of the chooser.
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            startActivity(openInChooser);
        }
    }

    // String concatenation would turn null into the text "null", so a missing title becomes an
    // empty string instead.
    private String checkString(String s) {
        return s == null ? "" : s;
    }


    public String getHomeUrl() {
        return homeUrl;
    }

    @Override
    public void addRemoveFavorite(String returnValue, String baseUrl) {
        // Toggles only on the listed pages: whether the item is currently in favorites.json is
        // read, then the opposite state is written.
        if (baseUrl != null) {
            if (baseUrl.contains("/runden.html") ||
                    baseUrl.contains("/newsgallery.html") ||
                    baseUrl.contains("/tabelle.html") ||
                    baseUrl.contains("/media.html") ||
                    baseUrl.contains("/transfer.html")) {
                FanreportJSONParser jp = new FanreportJSONParser();
                boolean isFavorite = jp.isFavorite(returnValue, FrameworkAppConfig.getRootDirFile(BaseWebViewActivity.this, "favorites.json"));
                jp.changeFavoritesJson(returnValue, !isFavorite, FrameworkAppConfig.getRootDirFile(BaseWebViewActivity.this, "favorites.json"), BaseWebViewActivity.this);
            }
        }
    }

    @Override
    public void isFavorite(String returnValue, String originalUrl) {
        // Sets the star icon on the item whose id is FAVORITE_BTN_ITEM_ID, active or inactive
        // depending on favorites.json. Only the first such item is changed. Exceptions are logged
        // and the menu is left as it was.
        try{
            FanreportJSONParser jp = new FanreportJSONParser();
            boolean isFavorite = jp.isFavorite(returnValue, FrameworkAppConfig.getRootDirFile(this, "favorites.json"));
            boolean invalidate = false;
            if (advMenuItems != null) {
                synchronized (menuLock) {
                    for (AdvMenuItemDef advMenuItem : advMenuItems) {
                        if (advMenuItem.getItemId() == R.id.FAVORITE_BTN_ITEM_ID) {
                            if (isFavorite) {
                                advMenuItem.setIconId(R.drawable.icon_star_active);
                            } else {
                                advMenuItem.setIconId(R.drawable.icon_star);
                            }
                            invalidate = true;
                            break;
                        }
                    }
                }
            }
            // The rebuild is posted to the UI thread only when an icon actually changed.
            if (invalidate) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshMenu();
                    }
                });
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage() + "");
        }
    }

    @Override
    public void showButton(String returnValue, String buttonName) {
        // Applies to Fanreport only. returnValue is parsed as an AFXT button id; non-numeric text
        // leaves -1, and then no item changes.
        if (FrameworkAppConfig.currentProjectUsingLibrary == KnownProjectUsingLibrary.FANREPORT) {
            if (buttonName != null) {
                int showButton = -1;
                try {
                    showButton = Integer.parseInt(returnValue);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "not fanreport?: " + e.getMessage());
                }
                try {
                    if (advMenuItems != null) {
                        synchronized (menuLock) {
                            for (AdvMenuItemDef advMenuItem : advMenuItems) {
                                // With returnValue "3", items with AFXT id 3 are unlocked and
                                // every other item, including those with id -1, is locked.
                                // refreshMenu is posted once per item.
                                if (showButton != -1) {
                                    if (advMenuItem.getAfxtButtonId() != -1) {
                                        if (advMenuItem.getAfxtButtonId() == showButton) {
                                            advMenuItem.setUnlocked(true);
                                        } else {
                                            advMenuItem.setUnlocked(false);
                                        }
                                    }
                                    // Buttons without an AFXT button id are never shown here
                                    else {
                                        advMenuItem.setUnlocked(false);
                                    }
                                    refreshMenu();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage() + "");
                }
            }
        }
    }

    @Override
    public void showAdminButton(boolean isAdmin, Integer buttonID) {
    	// Applies only to admins on Fanreport. Items whose AFXT id equals buttonID are unlocked,
    	// items without an AFXT id are locked, and other items keep their state.
    	if (isAdmin && FrameworkAppConfig.currentProjectUsingLibrary == KnownProjectUsingLibrary.FANREPORT) {
	        try{
	            if (advMenuItems != null) {
	                synchronized (menuLock) {
	                    for (AdvMenuItemDef advMenuItem : advMenuItems) {
	                    	if (advMenuItem.getAfxtButtonId() != -1) {
	                    		if (advMenuItem.getAfxtButtonId() == buttonID) {
	    	                		advMenuItem.setUnlocked(true);
	    	                	}
	                    	}
	                    	else {
	                    		advMenuItem.setUnlocked(false);
	                    	}
	                        refreshMenu();
	                    }
	                }
	            }
	        }
	        catch (Exception e) {
	            Log.e(LOG_TAG, e.getMessage() + "");
	        }
    	}
    }

    /**
     * Override next methods if your custom activity needs
     **/
    public void backPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mediaReturnedIntent) {
    	Log.e("INTEEEENNNT", "SUper: " + (resultCode == Activity.RESULT_OK) + mediaReturnedIntent);
        super.onActivityResult(requestCode, resultCode, mediaReturnedIntent);

        // Finds the pending media request whose intentId equals requestCode and stops at the first
        // match. Only RESULT_OK is passed on to MediaUploads; a cancelled request is left
        // untouched.
        synchronized (getMediaUploads().pendingMediaRequestsLock) {
            for (MediaUploads.MediaData md : getMediaUploads().pendingMediaRequests) {
                if (requestCode == md.intentId) {
                    if (resultCode == Activity.RESULT_OK) {
                        getMediaUploads().onActivityResult(md, mediaReturnedIntent);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void saveUser(String userString) {
        // Stored in the preferences file named after the package. commit writes synchronously
        // before the method returns.
        SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(PREF_KEY_USERSTRING, userString);
        editor.commit();
    }

    @Override
    public String getUserString() {
        SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        // Returns an empty string when no user has been saved.
        return prefs.getString(PREF_KEY_USERSTRING, "");
    }

    @Override
    public void setAppStorageVariable(String variableName, String value) {
        SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(PREF_KEY_CUSTOM_PREFIX + variableName, value);
        editor.commit();
    }

    @Override
    public String getAppStorageVariable(String variableName) {
        SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        // Returns an empty string for a variable that was never set.
        return prefs.getString(PREF_KEY_CUSTOM_PREFIX + variableName, "");
    }

    public MediaUploads getMediaUploads() {
        // Created lazily with the current webView, so a call before onCreate assigns webView
        // builds it with a null WebView.
        if (mediaUploads == null)
            mediaUploads = new MediaUploads(this, webView);
        return mediaUploads;
    }

    private void buildAlertMessageChooseLanguage() {
        // Builds a spinner of language names, keeps a position-to-language map for the OK handler,
        // and preselects the current language. Any exception, including a null supportedLanguages
        // list, is caught and logged, and no dialog is shown.
        try {
            final String currentlySelected;
            final List<SupportedLanguage> localLanguages;

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Spinner spinnerLanguage;
            final HashMap<Integer, SupportedLanguage> mapPositionLanguage = new HashMap<Integer, SupportedLanguage>();

            ArrayList<String> listLanguages = new ArrayList<String>();
            int position = 0;
            int selectedPosition = -1;

            currentlySelected = FrameworkAppConfig.getSelectedLanguage(this);
            localLanguages = FrameworkAppConfig.supportedLanguages;

            for (SupportedLanguage lang : localLanguages) {
                listLanguages.add(lang.getName());

                // Codes are compared after trimming, so " de" matches "de". If nothing matches,
                // selectedPosition stays -1 and the spinner keeps its first entry.
                if (currentlySelected != null && currentlySelected.trim().equals(lang.getTwoLetterCode().trim()))
                    selectedPosition = position;

                mapPositionLanguage.put(position, lang);
                position++;
            }

            ArrayAdapter<String> languagesAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, listLanguages);
            spinnerLanguage = new Spinner(this);
            languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerLanguage.setPadding(Tools.getPx(10), Tools.getPx(20), Tools.getPx(10), Tools.getPx(20));

            LinearLayout ll = new LinearLayout(this);
            ll.addView(spinnerLanguage);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.topMargin = Tools.getPx(28);
            params.bottomMargin = Tools.getPx(28);
            params.leftMargin = Tools.getPx(16);
            params.rightMargin = Tools.getPx(16);
            spinnerLanguage.setLayoutParams(params);

            spinnerLanguage.setAdapter(languagesAdapter);

            if (selectedPosition != -1)
                spinnerLanguage.setSelection(selectedPosition);

            builder.setView(ll);
            builder.setTitle(R.string.titleChooseLanguage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The language at the selected spinner position is looked up, and it
                            // is saved only if its two-letter code is non-empty.
                            SupportedLanguage selectedLang = mapPositionLanguage.get(spinnerLanguage.getSelectedItemPosition());

                            if (selectedLang != null && selectedLang.getTwoLetterCode() != null && selectedLang.getTwoLetterCode().length() > 0) {
                                FrameworkAppConfig.setSelectedAppLanguage(BaseWebViewActivity.this, selectedLang.getTwoLetterCode());

                                // restart app if user selected another language
                                if (currentlySelected == null || ((currentlySelected != null) && !currentlySelected.equals(selectedLang.getTwoLetterCode()))) {
                                    FrameworkAppConfig.restartApp(BaseWebViewActivity.this);
                                }
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            // The dialog window is made fullscreen; setCancelable(false) above means only OK
            // closes it.
            alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            alert.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage() + "");
        }
    }
}
