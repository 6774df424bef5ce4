/*
 * Shows one URL passed in the intent in a web view and closes when there is nothing to show or
 * nothing to go back to. Back walks the web view history before finishing. When the intent marks
 * the link as external, a menu action opens the current page in another app through ACTION_VIEW.
 */
package com.dramero.advframework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dramero.advframework.util.ClassUtils;

public class SimpleWebViewActivity extends BaseWebViewActivity {

	public static String IS_EXTERNAL_LINK = "IS_EXTERNAL_LINK";

	String LOG_TAG = SimpleWebViewActivity.class.getSimpleName();

	// set with intent
	// set to true if link seems to be a unknown external link
	boolean isExternalLink = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String link = null;
        try {
			// The client is built with a null tab list because this activity has no tabs.
			webView.setWebViewClient((WebViewClient) ClassUtils.getWebViewClientConstructor().newInstance(this, null));

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				link = extras.getString(ARGUMENT_URI);
				isExternalLink = extras.getBoolean(IS_EXTERNAL_LINK, false);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate error: " + e.getMessage());
		}

		// When the web view state was just restored, the restored page is kept and no URL is
		// loaded; otherwise a missing or empty link closes the activity.
		if(!isJustRestoreWebViewInstanceState){
			if (link != null && link.length() > 0) {
				
				link = buildFullUri(link);
				
				webView.loadUrl(link);
			} else {
				finish();
			}
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed();
			return true;
		}
		// If it wasn't the Back key, bubble up
		// to the default
		// system behavior
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void backPressed() {
		// navigates in the actual webview one page back

		// set the tag for the previous page the same as for the current page
		setWebViewNavigationTag();
		
		// Finishes when the history is empty or when going back yields no URL.
		if (wVHistorySize() > 0) {

			String url = wVGoBackInHistory();
			if (url != null) {
				webView.loadUrl(url);
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			backPressed();
		} else if (item.getItemId() == R.string.btnOpenInExternalBrowser) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(webView.getUrl()));
			try {
				// A failure to start, such as no app handling the URL, is ignored and the page
				// stays open.
				startActivity(i);
			} catch (Exception e) {
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void refreshMenu() {
		super.refreshMenu();
		// The browser action appears only when the intent flagged the link as external. Each
		// refresh clears the menu, so it is added again after it, on the same thread.
		if(isExternalLink && menu != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					menu.add(Menu.NONE, R.string.btnOpenInExternalBrowser, Menu.NONE, getString(R.string.btnOpenInExternalBrowser))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			});
		}
	}
}
