/*
 * Hosts a tabbed web view whose tabs come from a local JSON file. onCreate reads the tab
 * definitions into the tabs list, hands that list to a WebViewClient built by reflection, and
 * calls initTabs. initTabs appends any GET parameters from the intent to the tab links and
 * rebuilds the action bar tabs. Selecting a tab loads its link through onItemSelected and tags the
 * web view with the tab id. Back first walks the web view history, then steps back to a start tab,
 * and then closes. A static reference to the latest instance lets a static method show toasts, and
 * the static STATE records the lifecycle stage.
 */
package com.dramero.advframework;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dramero.advframework.datamodel.model.ConfigJson;
import com.dramero.advframework.datamodel.model.TabDef;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.util.ClassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MainTabActivity extends BaseWebViewActivity implements ActionBar.TabListener {

	// lifecycle state of this activity
	public static int STATE = -1;
	/**
	 * STATE starts at -1 and is shared by all instances: onStart and onResume set ACTIVE, onPause
	 * and onStop both set PAUSED, and onDestroy sets DESTROYED.
	 */
	public static int ACTIVE = 1;
	public static int DESTROYED = 2;
	public static int PAUSED = 3;
	public static int STOPPED = 4;

	/**
	 * Overwritten by each onCreate, so it points at the most recently created instance, and cleared
	 * when that instance is destroyed; the static toast helper below needs an instance to exist.
	 */
	private static MainTabActivity mContext;
	private static String TAG = MainTabActivity.class.getName();

	public static final String ARGUMENT_TABS_JSON = "ARGUMENT_TABS_JSON";
	public static final String ARGUMENT_ACTIVE_TAB = "ARGUMENT_ACTIVE_TAB";
	public static final String ARGUMENT_HAS_VIDEO = "ARGUMENT_HAS_VIDEO";

	/**
	 * Ordered tab definitions whose list position equals the action bar tab position; initTabs,
	 * onItemSelected and backPressed rely on that to map between tabs and links.
	 */
	private ArrayList<TabDef> tabs = new ArrayList<TabDef>();
	// the tab links as configured, before initTabs appends the GET parameters of an intent
	private ArrayList<String> tabLinks = new ArrayList<String>();

	// set when a tab selection should not reload its link once
	private boolean orientationChangeDoNotReloadLink = false;
	/**
	 * Set when the intent asked for tab 1; backPressed then treats tab 1 rather than tab 0 as the
	 * last stop before closing.
	 */
	private boolean cameToLiveTicket = false;

	/**
	 * Bundle key for the selected tab position, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	String CURRENT_TAB_KEY = "CURRENT_TAB_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		boolean hasVideo = true;
		String tabsJsonPath = null;
		int currentSelectedTab = 0;

		// custom data
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			tabsJsonPath = extras.getString(ARGUMENT_TABS_JSON);

			// Only the values 1 and 3 are taken as the starting tab, and any other value keeps tab
			// 0; only 1 also sets cameToLiveTicket.
			if (extras.getInt(ARGUMENT_ACTIVE_TAB) == 1) {
				currentSelectedTab = extras.getInt(ARGUMENT_ACTIVE_TAB);
				cameToLiveTicket = true;
			}
			if (extras.getInt(ARGUMENT_ACTIVE_TAB) == 3) {
				currentSelectedTab = extras.getInt(ARGUMENT_ACTIVE_TAB);
			}
			// getBoolean returns false when the extra is absent, so a non-null extras bundle
			// without it turns the local default of true into false.
			hasVideo = extras.getBoolean(ARGUMENT_HAS_VIDEO);
		}
		// if not try to get from other source
		if (tabsJsonPath == null || tabsJsonPath.length() == 0) {
			String jsonName = FrameworkAppConfig.getConfigJsonName(this);
			File tabsJsonFile = FrameworkAppConfig.getTabsJsonFile(jsonName, MainTabActivity.this, false);
			// Both this fallback and the intent extra are file paths, opened as a File below.
			tabsJsonPath = tabsJsonFile.toString();
		}
		JSONParser cJParser = new JSONParser();
		ConfigJson configJson = null;
		File tabsJsonFile = null;
		InputStream inputStream = null;
		try {
			// read the tabs definition from the local file
			tabsJsonFile = new File(tabsJsonPath);
			if (tabsJsonFile.exists()) {

				inputStream = new FileInputStream(tabsJsonFile);

				configJson = cJParser.parseConfigJson(inputStream);
				inputStream.close();
				if (configJson != null && configJson.getTabs() != null) {
					tabs.addAll(configJson.getTabs());
				}

				// For this file, when video is off, the second tab is dropped; for example tabs
				// [A, B, C] become [A, C], so every later position shifts down by one.
				if (tabsJsonPath.contains("Tab3.json") && !hasVideo) {
					tabs.remove(1);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
		}

		// check, if we need to restore the selected tab on an app restart
		if (savedInstanceState != null) {
			// A restored position overrides the one taken from the intent.
			currentSelectedTab = savedInstanceState.getInt(CURRENT_TAB_KEY, 0);
		}

		try {
			// The client's constructor takes this activity and the tab list; it shares one try
			// with initTabs, so a failure here also skips the tab setup.
			webView.setWebViewClient((WebViewClient) ClassUtils.getWebViewClientConstructor().newInstance(this, tabs));
			initTabs(currentSelectedTab);
		} catch (Exception e) {
			Log.e(TAG, "initialization error: " + e.getMessage());
		}

		if (!BaseActivity.isOnline(this)) {
			BaseActivity.buildAlertMessageNoNetwork(this, true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that processExtraData and initTabs read the new extras
		// rather than the ones from launch.
		setIntent(intent);

		processExtraData();
	}

	private void processExtraData() {
		Intent intent = getIntent();

		try {
			Bundle extras = intent.getExtras();
			// A missing extra reads as 0; null extras throw, and the exception is ignored, which
			// leaves the tabs unchanged.
			int activeTab = extras.getInt(MainTabActivity.ARGUMENT_ACTIVE_TAB);
			initTabs(activeTab);

		} catch (Exception e) {
			// nothing to do here
		}
	}

	/**
	 * Stores the active tab so it can be restored when the activity is recreated
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		ActionBar.Tab selectedTab = getSupportActionBar().getSelectedTab();
		// Falls back to 0 when no tab is selected.
		int position = 0;
		if (selectedTab != null) {
			position = selectedTab.getPosition();
		}
		outState.putInt(CURRENT_TAB_KEY, position);
	}

	public void initTabs(int tabToSelect) {
		try {

			// All tabs are removed first; if tabToSelect is outside the list, tabs.get throws, the
			// catch below logs it, and the bar stays without tabs.
			getSupportActionBar().removeAllTabs();
			if (tabs.get(tabToSelect) != null) {
				if (tabLinks.isEmpty()) {
					for (TabDef sel : tabs) {
						tabLinks.add(sel.getLink());
					}
				}

				// if there was extra data passed to this activity, then append it to the tab links
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					String getParams = extras.getString(ARGUMENT_GET_PARAMETERS);

					if (getParams != null && getParams.length() > 0) {
						// One leading '&' or '?' is dropped so that the separator chosen below is
						// not doubled.
						if (getParams.startsWith("&") || getParams.startsWith("?")) {
							getParams = getParams.substring(1);
						}
						// Parameters go to each tab in order up to the first tab with id 2, and
						// that tab and all after it keep their links; for example, 'a.html?x=1'
						// with '&y=2' becomes 'a.html?x=1&y=2', and 'b.html' becomes 'b.html?y=2'.
						for (TabDef sel : tabs) {
							if (sel.getId() != 2) {
								String link = tabLinks.get(tabs.indexOf(sel));
								if (link.contains("?")) {
									sel.setLink(link + "&" + getParams);
								} else {
									sel.setLink(link + "?" + getParams);
								}

								// auto correct index page if needed
								if (sel.getId() == 0) {
									if (!sel.getLink().contains("ligaNews")) {
										sel.setLink(sel.getLink().replace("roundOverview", "ligaNews"));
									}
								}
								if (sel.getId() == 1) {
									if (!sel.getLink().contains("roundOverview")) {
										sel.setLink(sel.getLink().replace("ligaNews", "roundOverview"));
									}
								}

							} else {
								break;
							}
						}
					}
				}

				// point the home url to the selected tab
				if (homeUrl != null) {
					homeUrl = buildFullUri(tabs.get(tabToSelect).getLink());
				}
			}

			// set the navigation mode
			switch (getSupportActionBar().getNavigationMode()) {

			// Tabs are only rebuilt in tab navigation mode, which onCreate sets before the first
			// call.
			case ActionBar.NAVIGATION_MODE_TABS:

				Log.d(TAG, "NAVIGATION_MODE_TABS");

				int idx = 0;
				for (TabDef tabDef : tabs) {

					ActionBar.Tab tab = getSupportActionBar().newTab();
					tab.setText(tabDef.getTab());
					tab.setTabListener(this);

					// Adding the tab at tabToSelect as selected triggers onTabSelected, which
					// loads that tab's link.
					if (idx == tabToSelect) {
						getSupportActionBar().addTab(tab, idx, true);
					} else {
						getSupportActionBar().addTab(tab, idx, false);
					}
					idx++;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Selection and reselection both reload the tab's link.
		onItemSelected(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		onItemSelected(tab.getPosition());
	}

	@Override
	protected void onResume() {
		STATE = ACTIVE;
		super.onResume();

		// For one known project only: when the current page is the local survey page and a login
		// has just happened, the cache is cleared and the survey page is reloaded; resetting the
		// flag afterwards makes this happen once per login.
		if (FrameworkAppConfig.currentProjectUsingLibrary == FrameworkAppConfig.KnownProjectUsingLibrary.BIOMIN_MYCOFIX) {
			if (webView.getUrl() != null
					&& webView.getUrl().contains(
							FrameworkAppConfig.getWWWDirFile(this, "survey" + File.separator + "index.html")
									.toString()) && FrameworkAppConfig.biominJustLoggedIn) {
				webView.clearCache(true);
				try {
					// This pause of 400 ms runs on the UI thread before the reload.
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				loadLink("survey" + File.separator + "index.html");

				FrameworkAppConfig.biominJustLoggedIn = false;
			}
		}
	}

	private void onItemSelected(final int position) {

		// While the flag is set, a selection loads nothing and clears the flag, so only one
		// selection is skipped.
		if (!orientationChangeDoNotReloadLink) {

			TabDef tabDef = null;
			try {
				// An out-of-range position is logged and leaves tabDef null, so nothing loads.
				tabDef = tabs.get(position);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage() + "");
			}

			if (tabDef != null) {

				String linkToLoad = tabDef.getLink();

				loadLink(linkToLoad);

				webView.setTag(R.id.TABID, tabDef.getId());
			}
		} else {
			orientationChangeDoNotReloadLink = false;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed here, so this activity only closes through backPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void backPressed() {

		// Web history is used first; when it yields no URL, the selected tab's own link is
		// reloaded instead.
		if (wVHistorySize() > 0) {
			Log.e("TAG", "1");
			setWebViewNavigationTag();
			// navigates in the actual webview one page back
			String url = wVGoBackInHistory();
			if (url != null) {
				webView.loadUrl(url);
			} else {
				TabDef tabDef = null;
				try {
					tabDef = tabs.get(getSupportActionBar().getSelectedNavigationIndex());
				} catch (Exception e) {
					Log.e(TAG, e.getMessage() + "");
				}
				if (tabDef != null) {
					loadLink(tabDef.getLink());
				}
			}
		} else {

			// With empty history, an activity opened on tab 1 goes back to tab 1 and closes from
			// there; otherwise it goes to tab 0 and closes from there. For example, opened on tab
			// 1 with the user on tab 2: Back selects tab 1, and the next Back finishes.
			if (cameToLiveTicket && getSupportActionBar().getSelectedNavigationIndex() != 1) {
				Log.e("TAG", "2");
				getSupportActionBar().setSelectedNavigationItem(1);
			} else if (cameToLiveTicket && getSupportActionBar().getSelectedNavigationIndex() == 1) {
				Log.e("TAG", "4");
				finish();
			} else if (getSupportActionBar().getSelectedNavigationIndex() > 0) {
				Log.e("TAG", "3");
				getSupportActionBar().setSelectedNavigationItem(0);
				return;
			} else {
				finish();
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button behaves like Back, and the event still passes to the superclass
		// afterwards.
		case android.R.id.home:
			backPressed();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public static void showToastFromBiomin(final String message) {
		// Posting to the UI thread lets this be called from any thread; the toast uses the most
		// recently created instance that is not destroyed, and is dropped when there is none.
		if (mContext == null) {
			return;
		}
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Array adapter that uses the Sherlock spinner layouts for both the closed item and the
	 * dropdown rows.
	 */
	class SimpleSpinnerArrayAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

		public SimpleSpinnerArrayAdapter(Context activity, String[] objects) {
			super(activity, R.layout.sherlock_spinner_item, objects);
			setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		STATE = ACTIVE;
	}

	@Override
	protected void onStop() {
		super.onStop();

		STATE = PAUSED;
	}

	@Override
	protected void onPause() {
		super.onPause();
		STATE = PAUSED;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		STATE = DESTROYED;
		if (mContext == this) {
			mContext = null;
		}
	}
}
