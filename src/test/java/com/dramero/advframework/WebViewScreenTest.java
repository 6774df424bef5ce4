/*
 * Covers SimpleWebViewActivity and BaseWebViewActivity: turning links into loaded URLs, back
 * navigation, the action-bar menu built after each page load, the info screen and the page's
 * JavaScript bridge. The menu depends on the page last reported as loaded (through
 * AppHost.pageLoaded or the WebViewClient), on the external-link flag and on the CMS buttons held
 * in the static FrameworkAppConfig.frameworkButtonsConfig. useButtons replaces those buttons
 * before a screen opens. Tests read the WebView's last loaded URL to see which javascript: calls
 * the screen made, and read the Robolectric log tags to see the tracking hits.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.webview.JavaScriptFunctionsInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/** The web page screen, page load, action-bar menu, info screen, JavaScript bridge. */
public class WebViewScreenTest extends AppTest {

	private String page(String name) {
		return "file://" + FrameworkAppConfig.getWWWDirFile(app, name);
	}

	private SimpleWebViewActivity open(String link, boolean external) {
		Intent intent = new Intent(app, SimpleWebViewActivity.class).putExtra(BaseWebViewActivity.ARGUMENT_URI, link);
		// The external flag is set only when asked for; its absence is what keeps the
		// open-in-browser item off internal pages.
		return AppHost.launch(SimpleWebViewActivity.class, external ? intent.putExtra(SimpleWebViewActivity.IS_EXTERNAL_LINK, true) : intent);
	}

	/** The CMS buttons, as AFXTButton.json would give them. */
	private void useButtons(String buttons) {
		// Wraps the button objects in a "buttons" array, as in AFXTButton.json, and stores the
		// parsed result in static config, so it must run before the screen that uses it is opened.
		FrameworkAppConfig.frameworkButtonsConfig = new JSONParser().parseButtonsJson(new ByteArrayInputStream(
				("{\"buttons\": [" + buttons + "]}").getBytes(StandardCharsets.UTF_8)));
	}

	private JavaScriptFunctionsInterface pageScript(BaseWebViewActivity screen) {
		return (JavaScriptFunctionsInterface) shadowOf(screen.webView).getJavascriptInterface("ANDROIDJSFUNCTIONS");
	}

	@Test
	public void webPageScreenLoadsLinksAndBackWalksHistoryThenCloses() {
		// A plain file name is loaded from the www folder, while an http URL is loaded unchanged.
		SimpleWebViewActivity screen = open("runden.html", false);
		assertEquals(page("runden.html"), shadowOf(screen.webView).getLastLoadedUrl());
		assertEquals("http://127.0.0.1/page.html",
				shadowOf(open("http://127.0.0.1/page.html", false).webView).getLastLoadedUrl());

		// a push link: the client keeps the page in the history and the WebView loads the link
		String pushed = page("index.html") + "?transition=push";
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		// The client returns false so the WebView handles the link itself; the test then loads it
		// so that the history holds two pages.
		assertFalse(client.shouldOverrideUrlLoading(screen.webView, pushed));
		screen.webView.loadUrl(pushed);

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(page("runden.html"), shadowOf(screen.webView).getLastLoadedUrl());
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());

		// A screen opened without a link finishes at once.
		assertTrue(open(null, false).isFinishing());
	}

	@Test
	public void externalLinkGetsOpenInBrowserItem() {
		SimpleWebViewActivity screen = open("http://www.example.org/", true);
		// The item is offered only after a page of an externally flagged screen has loaded.
		AppHost.pageLoaded(screen, "http://www.example.org/");
		String openInBrowser = screen.getString(R.string.btnOpenInExternalBrowser);
		assertTrue(AppHost.menuTitles(screen).contains(openInBrowser));
		assertFalse(AppHost.menuTitles(open("runden.html", false)).contains(openInBrowser));

		AppHost.select(screen, openInBrowser);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/", browser.getDataString());
	}

	@Test
	public void pageLoadShowsPageTracksItAndSetsActionBar() throws Exception {
		BaseWebViewActivity screen = AppHost.startApp();
		// The first screen of the app asks the page for ads once, through this javascript: call.
		assertEquals("javascript:showAds()", shadowOf(screen.webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();

		String runden = page("runden.html");
		client.onPageStarted(screen.webView, runden, null);
		// The WebView is hidden from page start until the load has finished and background work
		// has run.
		assertEquals(View.GONE, screen.webView.getVisibility());
		client.onPageFinished(screen.webView, runden);
		AppHost.awaitBackgroundTasks();

		assertEquals(View.VISIBLE, screen.webView.getVisibility());
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(log -> log.msg.endsWith(runden)));
		// The measurement committed for runden.html must carry this cp value.
		assertTrue(ShadowLog.getLogsForTag("SpringMobileOEWA").stream().anyMatch(log -> log.msg.contains("cp=RedCont/Sport/Fussball")));
		assertEquals("[Favorit, Aktualisieren, Info, Cache leeren]", AppHost.menuTitles(screen).toString());
		assertTrue(shadowOf(screen.webView).getLastLoadedUrl().startsWith("javascript:window.ANDROIDJSFUNCTIONS.setFavoriteIconFunction("));
		// runden.html shows the up arrow, while index.html below does not.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Under Robolectric the page title is the URL last loaded
		assertEquals(screen.webView.getTitle(), screen.getSupportActionBar().getTitle());

		// the ads are asked for once only, on the first index page
		AppHost.pageLoaded(screen, page("index.html"));
		assertFalse(shadowOf(screen.webView).getLastLoadedUrl().contains("showAds"));
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void cmsButtonsFollowTheirAvailableList() throws Exception {
		useButtons("{\"id\": 4, \"text\": \"Profil\", \"action\": \"profil.html\", \"available\": [\"ALL\"]},"
				+ " {\"id\": 3, \"text\": \"Aktualisieren\", \"action\": \"reload()\", \"available\": [\"runden.html\"]}");
		BaseWebViewActivity screen = open("index.html", false);

		AppHost.pageLoaded(screen, page("index.html"));
		// On index.html neither Favorit nor the runden-only button is offered.
		assertEquals("[Profil, Info, Cache leeren]", AppHost.menuTitles(screen).toString());
		AppHost.pageLoaded(screen, page("runden.html"));
		assertEquals("[Favorit, Profil, Aktualisieren, Info, Cache leeren]", AppHost.menuTitles(screen).toString());
		// a button is not offered on the page it leads to
		AppHost.pageLoaded(screen, page("profil.html"));
		assertFalse(AppHost.menuTitles(screen).contains("Profil"));
	}

	@Test
	public void menuItemsLoadButtonsOpenInfoAndClearCache() throws Exception {
		BaseWebViewActivity screen = AppHost.startApp();
		AppHost.pageLoaded(screen, page("runden.html"));

		AppHost.select(screen, "Aktualisieren");
		// A CMS action such as reload() is run on the page as "javascript:location." plus the
		// action.
		assertEquals("javascript:location.reload()", shadowOf(screen.webView).getLastLoadedUrl());
		AppHost.select(screen, "Favorit");
		assertTrue(shadowOf(screen.webView).getLastLoadedUrl().startsWith("javascript:window.ANDROIDJSFUNCTIONS.addRemoveFavoriteFunction("));

		// A file created in the cache folder must be gone after "Cache leeren".
		File cached = new File(screen.getCacheDir(), "page.cache");
		assertTrue(cached.createNewFile());
		AppHost.select(screen, "Cache leeren");
		assertFalse(cached.exists());

		AppHost.select(screen, "Info");
		DisplayDataActivity info = AppHost.nextScreen();
		// The info screen lists label and value pairs; the checks expect app 1.0.0 and local zip
		// 1.0 from the sample content.
		String texts = AppHost.texts(info.getWindow().getDecorView());
		assertTrue(texts, texts.contains("[App-Version] [1.0.0]"));
		assertTrue(texts, texts.contains("[Local zip Version] [1.0]"));
		assertTrue(texts, texts.contains("[Gerät] [" + android.os.Build.MODEL));
		assertTrue(texts, texts.contains("[System] [Android " + android.os.Build.VERSION.RELEASE));
	}

	@Test
	public void javaScriptBridgeStoresValuesAndUnlocksButtons() throws Exception {
		useButtons("{\"id\": 1, \"text\": \"Bearbeiten\", \"action\": \"edit()\", \"available\": [\"ALL\"]},"
				+ " {\"id\": 3, \"text\": \"Aktualisieren\", \"action\": \"reload()\", \"available\": [\"ALL\"]}");
		BaseWebViewActivity screen = open("runden.html", false);
		JavaScriptFunctionsInterface script = pageScript(screen);

		assertTrue(script.isAndroid());
		assertTrue(script.saveUser("{\"name\":\"fan\"}"));
		assertEquals("{\"name\":\"fan\"}", script.getUser());
		script.setAppStorageVariable("liga", "7");
		assertEquals("7", script.getAppStorageVariable("liga"));
		// An unknown storage key yields the empty string.
		assertEquals("", script.getAppStorageVariable("other"));

		AppHost.pageLoaded(screen, page("runden.html"));
		// the admin button waits for the page to say that the user is an admin
		assertEquals("javascript:window.ANDROIDJSFUNCTIONS.showAdminButton(User.admin, '1');",
				shadowOf(screen.webView).getLastLoadedUrl());
		assertEquals("[Favorit, Aktualisieren, Info, Cache leeren]", AppHost.menuTitles(screen).toString());
		script.showAdminButton(true, "1");
		// After the page reports an admin, button 1 takes the place of Favorit.
		assertEquals("[Bearbeiten, Aktualisieren, Info, Cache leeren]", AppHost.menuTitles(screen).toString());
		// showButton for id 3 leaves only that CMS button before the fixed Info and Cache items.
		script.showButton("3", "refresh");
		assertEquals("[Aktualisieren, Info, Cache leeren]", AppHost.menuTitles(screen).toString());
	}
}
