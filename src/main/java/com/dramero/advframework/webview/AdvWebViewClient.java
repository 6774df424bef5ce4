/*
 * Handles navigation and page-load events for a BaseWebViewActivity. On page start it hides the
 * view, removes the menu buttons and shows the busy indicator. shouldOverrideUrlLoading hands
 * special schemes and video files to other activities, switches tabs when a URL matches a tab
 * link, and passes Base64 "afxt" tags to handleURLRequest, which turns them into commands. When a
 * page finishes, a task posted 150 ms later adds menu buttons from the shared button config, sets
 * the action bar, animates the view and shows it again. That pending task is shared state, and
 * each new page start cancels it.
 */
package com.dramero.advframework.webview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dramero.advframework.BaseWebViewActivity;
import com.dramero.advframework.FrameworkAppConfig;
import com.dramero.advframework.MainTabActivity;
import com.dramero.advframework.R;
import com.dramero.advframework.VideoViewer;
import com.dramero.advframework.datamodel.model.AFXTButton;
import com.dramero.advframework.datamodel.model.TabDef;
import com.dramero.advframework.datamodel.model.WebViewTags;
import com.dramero.advframework.tracking.GoogleAnalyticsHelper;
import com.dramero.advframework.tracking.OEWAHelper;
import com.dramero.advframework.util.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class AdvWebViewClient extends WebViewClient{
	
	public static final String FANREPORT_FAVORITE_BUTTON_MEDIA_PAGE= "/media.html";
	public static final String FANREPORT_FAVORITE_BUTTON_TABELLE_PAGE = "/tabelle.html";
	public static final String FANREPORT_FAVORITE_BUTTON_TRANSFERS_PAGE = "/transfer.html";
	public static final String FANREPORT_FAVORITE_BUTTON_NEWS_PAGE = "/newsgallery.html";
	public static final String FANREPORT_FAVORITE_BUTTON_HTML_PAGE = "/runden.html";
	
	public static final String SHARE_BUTTON_TRUE = "sharebutton=true";
	String LOG_TAG = AdvWebViewClient.class.getSimpleName();
	
	/**
	 * The activity whose menu, action bar, history, spinner indicator and media picker every
	 * callback here drives.
	 */
	protected BaseWebViewActivity context;	
	/**
	 * May be null; tab switching and the history reset after load both skip when it is.
	 */
	ArrayList<TabDef> tabDefs;
	
	/**
	 * Opened by the AFXTShowSpinner tag and dismissed by AFXTHideSpinner; kept so that a show
	 * request while one is visible does not stack a second dialog.
	 */
	private ProgressDialog progressDialog = null;
	Handler handler = new Handler();
	
	/**
	 * Last scheduled reveal task, kept so onPageStarted can cancel it if a new load begins inside
	 * the 150 ms delay.
	 */
	WebViewSetVisibleRunnable webViewVisibleRunnable;
	
	public AdvWebViewClient(BaseWebViewActivity context, ArrayList<TabDef> tabDefs){
		this.context = context;
		this.tabDefs = tabDefs;
	}
		
	/**
	 * Hook for subclasses, called after the view is hidden and before page tracking; empty here.
	 */
	protected void onPageStartedCallAdditionalStuff(WebView view, String url, Bitmap favicon) {}
	
	@Override
	public void onLoadResource(WebView view, String url){
		super.onLoadResource(view, url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon){
		Log.d("Page started", url);
		boolean callSuper = true;
		
		view.clearCache(true);

		// Cancelling the pending reveal stops the previous page's task from showing the view and
		// setting its title while the new page is still loading.
		if(webViewVisibleRunnable != null){
			handler.removeCallbacks(webViewVisibleRunnable);
		}
		view.setVisibility(View.GONE);
		context.advMenuRemoveAllButtons();
		context.setSupportProgressBarIndeterminateVisibility(true);
		
		onPageStartedCallAdditionalStuff(view, url, favicon);

		//track the page view, if activated
		GoogleAnalyticsHelper.trackPageViewIfActivated(url);
		OEWAHelper.trackPageViewIfActivated(url);
		Log.i("", "Calling oewa");
		
		// data: URLs, such as the empty page loaded by onReceivedError, skip the superclass call,
		// but they are still tracked above.
		if(url.startsWith("data:")){
			callSuper = false;
		}
		
		if (callSuper){
			super.onPageStarted(view, url, favicon);
		}
	}
		
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Log.d("shouldOverrideUrlLoading", url);
		String adPrefixTag = "fanreport_ad:";
		// Matched anywhere in the URL, and everything after the prefix is opened with ACTION_VIEW;
		// a failure to start is only printed, and the load is still cancelled.
		if(url.contains(adPrefixTag)){
			String adprefix = url.substring(url.indexOf(adPrefixTag)+adPrefixTag.length());
			Log.e("adprefix", adprefix);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(adprefix));	
			try{
				context.startActivity(intent);	
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return true;
		}
		// The rest of the URL is treated as one Base64 tag and goes through the same decoding and
		// dispatch as tags found in query parameters, with no transition.
		if(url.startsWith("afxt://")){
			ArrayList<String> afxtTags = new ArrayList<String>();
			afxtTags.add(url.substring("afxt://".length()));
			return handleURLRequest(webView, null, afxtTags, url);
		}
		else if(url.startsWith("tel:")){
			try{
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        	context.startActivity(intent);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return true;
		}
		else if(url.startsWith("mailto:")){
			try{
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
	        	context.startActivity(intent);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return true;
		}
		else if(url.startsWith("vnd.youtube")){
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
			Intent intent = new Intent(context, VideoViewer.class);
			intent.putExtra("VIDEO_URL", url);
			context.startActivity(intent);
			return true;
		}
		else if(url.endsWith("refresh")){
			return false;
		}
		else if(FrameworkAppConfig.isExternalLink(url)){
			try{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(browserIntent);
			}
			catch(Exception ex){
				Log.e(LOG_TAG, "Could not start external browser for " + url + "; " + ex.getMessage());
				Toast.makeText(context, context.getString(R.string.errorOpeningExternalBrowser), Toast.LENGTH_LONG).show();
			}
			return true;
		}
		
		// handle tabs
		try {
			if (tabDefs != null){
				for (TabDef td : tabDefs) {
					String targetlink;
					
					//in AppConfig there are links with ? ... if the link should be opend in the respective tab, remove the part after ? (Parameters)
					//because the entered link, should be compared with only this part of the tabDef and these parameters can vary 
					if(td.getLink().indexOf("?") > -1){
						targetlink = td.getLink().substring(0, td.getLink().indexOf("?"));
					}else{
						targetlink = td.getLink();
					}
					
					// The tab is switched only inside MainTabActivity, when the view carries a
					// TABID tag that differs from the matched tab's id; that id is also used as
					// the navigation index. Otherwise the loop goes on and the URL falls through
					// to the tag handling below.
					if (url.contains(targetlink)) {
						Integer currentTab = (Integer) webView.getTag(R.id.TABID);
						if (context instanceof MainTabActivity) {
							if (currentTab != null) {
								if (!td.getId().equals(currentTab)) {
									context.getSupportActionBar().setSelectedNavigationItem(td.getId());
									return true;
								}
							}
						}
					}
				}
			}
			
			// With "transition=push" the current URL is pushed onto the activity's own history
			// before leaving, so the user can go back to it.
			String transition = WebViewTags.getValue(url, "transition", context);		
			if (transition != null && transition.equals("push")){
				context.wVAddHistoryEntry(webView.getUrl());
			}
	
			//handle the afxt tags of the url
			ArrayList<String> afxtBase64Tags = WebViewTags.getValues(url, "afxt", context);
			
			return handleURLRequest(webView, transition, afxtBase64Tags, url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		//Load an empty page in case of an error
		view.loadData("", "text/html", "utf-8");		
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
		
	protected void onPageFinishedAdditionalStuff(WebView view, String url){}
	@Override
	public void onPageFinished(WebView view, String url){
		super.onPageFinished(view, url);
		
		// The view is shown 150 ms after load, unless another onPageStarted cancels this task
		// first.
		webViewVisibleRunnable = new WebViewSetVisibleRunnable(view, url);
		handler.postDelayed(webViewVisibleRunnable, 150);
				
		// The WebView's own back stack is wiped after every page, so going back cannot use it;
		// only the entries added through wVAddHistoryEntry remain.
		view.clearHistory();
		view.clearCache(true);

		onPageFinishedAdditionalStuff(view, url);
	
	}

	private void animate(WebView webView, int animResId){		
	    Animation anim = AnimationUtils.loadAnimation(context, animResId);
	    webView.startAnimation(anim);
	}
	
	/**
	 * Decodes with Base64.DEFAULT into UTF-8 text. Malformed Base64 throws
	 * IllegalArgumentException, which getAfxtTag catches.
	 */
	private String decodeAfxtTag(String tagBase64){
		String afxtValue = null;
		
    	byte[] afxtBytes = Base64.decode(tagBase64, Base64.DEFAULT);
    	try {
			afxtValue = new String(afxtBytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 exception (cannot happen)
			ex.printStackTrace();
		}
    	
    	return afxtValue;
	}

	/**
	 * Decodes each tag in order. The first tag that is recognised, and registered where that is
	 * required, handles the request and returns true; undecodable or unknown tags are skipped. If
	 * none handles it, a "modal" transition opens the URL in a new simple web view activity, and
	 * otherwise the result is false.
	 */
	private boolean handleURLRequest(WebView webView, String transition, ArrayList<String> afxtBase64Tags, String url){
		if (afxtBase64Tags != null){
			for (String afxtValueBase64 : afxtBase64Tags){
				//afxt decoding
				String afxtValue = getAfxtTag(afxtValueBase64);
				if(afxtValue != null){
					//first check if the tag can be handled
					if(afxtValue.startsWith("AFXTTab") && FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTTab")){
						Intent intent = new Intent(context, MainTabActivity.class);
						
						String getParameters = "";
						// Strips this tag from the last query part, so the new activity gets only
						// the remaining parameters. For example, "?afxt=X&a=1" becomes "?a=1",
						// "?a=1&afxt=X" becomes "?a=1", and "?afxt=X" becomes "".
						if(url != null && url.lastIndexOf("?") > -1){
							getParameters = url.substring(url.lastIndexOf("?"));
							getParameters = getParameters.replace("&afxt="+afxtValueBase64, "");
							getParameters = getParameters.replace("afxt="+afxtValueBase64+"&", "");
							getParameters = getParameters.replace("?afxt="+afxtValueBase64, "");
							getParameters = getParameters.replace("afxt="+afxtValueBase64, "");
						}
						
						int activeTabId = 0;
						if(url.contains("activetab=")){
							int start = url.indexOf("activetab=")+"activetab=".length();
							// Keeps only the leading digits after "activetab=": "activetab=12&x"
							// gives 12, while "activetab=&x" gives "" and leaves tab 0.
							String activeTabIdStr = url.substring(start).split("\\D", 2)[0];
							if(activeTabIdStr.length() > 0){
								activeTabId = Integer.parseInt(activeTabIdStr);
							}
						}
						
						// Video is on unless the URL explicitly says "hasvideo=false".
						boolean hasVideo = true;
						if(url.contains("hasvideo=false")){
							hasVideo = false;
						}
						
						intent.putExtra(BaseWebViewActivity.ARGUMENT_GET_PARAMETERS, getParameters);
						
						String tabsJson = FrameworkAppConfig.getTabsJsonFile(afxtValue, context, true).toString();
						intent.putExtra("ARGUMENT_TABS_JSON", tabsJson);
						intent.putExtra("ARGUMENT_ACTIVE_TAB", activeTabId);
						intent.putExtra("ARGUMENT_HAS_VIDEO", hasVideo);
						
						context.startActivity(intent);
						return true;
					}
					else if(afxtValue.equals("AFXTPhoto") && FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTPhoto")){
						// Photo and video tags open the same media picker, both passing id,
						// orientation, type and mediaType read from the URL.
						context.getMediaUploads().showPickMediaDialog(WebViewTags.getValue(url, "id", context), 
								WebViewTags.getValue(url, "orientation", context), 
								WebViewTags.getValue(url, "type", context), 
								WebViewTags.getValue(url, "mediaType", context));
						return true;
					}
					else if(afxtValue.equals("AFXTVideo") && FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTVideo")){
						context.getMediaUploads().showPickMediaDialog(WebViewTags.getValue(url, "id", context), 
								WebViewTags.getValue(url, "orientation", context), 
								WebViewTags.getValue(url, "type", context), 
								WebViewTags.getValue(url, "mediaType", context));
						return true;
					}
					else if(afxtValue.equals("AFXTBack")){
						context.backPressed();
						return true;
					}
					else if(afxtValue.equals("AFXTShowSpinner")){
						// A new dialog is created only when none is showing, so repeated show tags
						// keep the existing one.
						if (progressDialog == null || !progressDialog.isShowing()) {
							progressDialog = Tools.createProgressDialog(context);
	    		    	}
						return true;
					}
					else if(afxtValue.equals("AFXTHideSpinner")){
	    		    	// The reference is kept after dismissing; the next show request then finds
	    		    	// it not showing and creates a fresh one.
	    		    	if (progressDialog != null) {
	    		    		progressDialog.dismiss();
	    		    	}
						return true;
					}
					
				}
			}
		}
		
		if (transition != null && transition.equals("modal")) {
			BaseWebViewActivity.startSimpleWebViewActivity(context, url, false);
			return true;
		}
		return false;
	}
	
	/**
	 * The tag value may carry "?..." parameters, which are cut off. The rest is URL-decoded to
	 * restore escaped Base64 characters such as '+' and '=', and then Base64-decoded. Any failure
	 * is logged and null is returned, which handleURLRequest skips.
	 */
	private String getAfxtTag(String afxtValueBase64WithParameters){
		String afxtTag = null;
		try{
			String afxtValueBase64RemovedParameters;
			//remove parameters behind the tag
			if(afxtValueBase64WithParameters.contains("?")){
				afxtValueBase64RemovedParameters = afxtValueBase64WithParameters.substring(0, afxtValueBase64WithParameters.indexOf("?"));	
			}
			else{
				afxtValueBase64RemovedParameters = afxtValueBase64WithParameters;
			}
			
			String afxtValueUrlDecoded = URLDecoder.decode(afxtValueBase64RemovedParameters, "UTF-8");
			
			afxtTag = decodeAfxtTag(afxtValueUrlDecoded);
		}
		catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage() + "");
		}
		return afxtTag;
	}

	/**
	 * A button is included for each of its "available" entries that is a substring of the URL or
	 * equals "ALL". A button listing both "ALL" and "news" is therefore added twice on a news
	 * page. Returns null, not an empty list, when nothing matches.
	 */
	private ArrayList<AFXTButton> buttonsToAdd(String url) throws Exception{
		ArrayList<AFXTButton> buttons= null;
		
		if(FrameworkAppConfig.frameworkButtonsConfig != null && FrameworkAppConfig.frameworkButtonsConfig.getButtons() != null){
			for (AFXTButton buttonFromCMS : FrameworkAppConfig.frameworkButtonsConfig.getButtons()) {
				if (buttonFromCMS.getAvailable() != null) {
					for (String available : buttonFromCMS.getAvailable()) {
						if (url.contains(available) || "ALL".equals(available)) {
							if (buttons == null) {
								buttons = new ArrayList<AFXTButton>();
							}
							buttons.add(buttonFromCMS);
						}
					}
				}
			}
		}	
		
		return buttons;
	}
	
	/**
	 * Unknown ids map to 0.
	 */
	private Integer getIconIdForButton(Integer buttonID){
		Integer iconId;
		if(buttonID == AFXTButton.BUTTON_EDIT){
			iconId = R.drawable.icon_edit;
		}
		else if(buttonID == AFXTButton.BUTTON_DELETE_EVENTS){
			iconId = R.drawable.icon_delete;
		}
		else if(buttonID == AFXTButton.BUTTON_REFRESH){
			iconId = R.drawable.icon_refresh;
		}
		else if(buttonID == AFXTButton.BUTTON_PROFILE){
			iconId = R.drawable.icon_user;
		}
		else{
			iconId = 0;
		}
		return iconId;
	}
	

	final class AdvWebChromeClient extends WebChromeClient {
		
		// allow javascript alerts
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Log.d("LogTag", message);
			result.confirm();
			return true;
		}
	}

	
	/**
	 * Runs on the handler 150 ms after onPageFinished and finishes the page state that
	 * onPageStarted reset.
	 */
	class WebViewSetVisibleRunnable implements Runnable{
		WebView webView;
		String url;
		
		WebViewSetVisibleRunnable(WebView webView, String url){
			this.webView = webView;
			this.url = url;
		}
		
		public void run(){
			try{
				if (tabDefs != null){
					String compareString;
					for (TabDef td : tabDefs){
						//TabDef Links starting with http are compared directly with the loaded url
						if (td.getLink().startsWith("http")){
							compareString = td.getLink();
						}else{
							compareString = FrameworkAppConfig.getWWWDirFile(context, td.getLink()).toString();
						}
						if (url.contains(compareString)){						
							context.wVClearHistory();
							break;
						}
					}
				}
				
				ArrayList<AFXTButton> buttonsFromCMS = buttonsToAdd(url);
				if (buttonsFromCMS != null){
					for (AFXTButton button: buttonsFromCMS){
						// Edit and delete-events buttons run their action as JavaScript and use
						// false for the flag that the other buttons pass as true; script is then
						// injected into the page for that button id.
						if(button.getId() == AFXTButton.BUTTON_DELETE_EVENTS || button.getId() == AFXTButton.BUTTON_EDIT){
							context.advMenuAddButton(-1, button.getText(), "javascript:"+button.getAction(), getIconIdForButton(button.getId()), false, button.getId());
							JavaScriptFunctionsInterface.injectShowAdminButtonJavaScript(webView, button.getId());
						}
						else{
							// An action naming a page is a plain link and is left out while that
							// page is already loaded; any other action is run as JavaScript.
							if (button.getAction().contains(".html")){
								if (!url.contains(button.getAction())){
									context.advMenuAddButton(-1, button.getText(), button.getAction(), getIconIdForButton(button.getId()), true, button.getId());
								}
							}else{
								context.advMenuAddButton(-1, button.getText(), "javascript:"+button.getAction(), getIconIdForButton(button.getId()), true, button.getId());
							}
						}
					}
				}
								
				boolean isHomeUrlLoaded = false;
				if(context.getHomeUrl() != null){
					if(url.contains(context.getHomeUrl())){
						isHomeUrlLoaded = true;
					}
				}
				
				String transition = WebViewTags.getValue(url, "transition", context);
				// The going-back marker is cleared as soon as it is used, so only this load slides
				// in from the left; news and expert-tip pages get no animation.
				if (webView.getTag(R.id.NAVIGATION) != null && webView.getTag(R.id.NAVIGATION).equals("GOING_BACK_PUSH_TRANSITION")){
					webView.setTag(R.id.NAVIGATION, null);
					animate(webView, android.R.anim.slide_in_left);
				}else if(url.contains("news.html") || url.contains("expertentipp.html")){
					//do nothing
				}else if (transition != null && transition.equals("push")){
					animate(webView, R.anim.slide_in_right);
				}else{
					animate(webView, android.R.anim.fade_in);
				}
	
				// A page titled "fanreport.com" shows the logo with no title text; every other
				// page gets a black bar and the page title, except the team-of-the-round page,
				// whose title depends on "local=at".
				if ("fanreport.com".equals(webView.getTitle())){
					context.getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.logo_fanreport_dark_large));
					context.getSupportActionBar().setTitle("");
				}else{
					context.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
					if (url.contains("teamderrunde.html?")){
						if (url.contains("local=at")){
							context.getSupportActionBar().setTitle("Team der Runde");
						}else{
							context.getSupportActionBar().setTitle("Elf des Tages");
						}
					}else{
						context.getSupportActionBar().setTitle(webView.getTitle());	
					}				
				}

				// Up navigation is hidden on the home page and shown on every other page.
				if(isHomeUrlLoaded){
					context.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					context.getSupportActionBar().setHomeButtonEnabled(false);	
				}
				else{
					context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					context.getSupportActionBar().setHomeButtonEnabled(true);
				}
			}
			catch(Exception ex){
				if(ex != null){
					if(ex.getMessage() != null){
						Log.e(LOG_TAG, ex.getMessage());
					}
				}
			}
			finally{
				context.setSupportProgressBarIndeterminateVisibility(false);		
				webView.setVisibility(View.VISIBLE);
			}
		}
	}
}
