/*
 * Checks how the page screens' WebViewClient handles taps on links. Each test opens a screen on
 * the installed sample content, feeds URLs straight to shouldOverrideUrlLoading, and inspects the
 * outcome. True means the app took the link over by starting an activity, showing or hiding a
 * dialog, or finishing. False leaves the URL to the WebView. Started intents are read back from
 * the screen's shadow, and dialogs from ShadowDialog.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Links inside pages, and the decoding of their AFXT tags. */
public class AdvWebViewClientTest extends AppTest {

	private static String afxt(String tag) {
		return Base64.getEncoder().encodeToString(tag.getBytes(StandardCharsets.UTF_8));
	}

	private String page(String link) {
		return "file://" + FrameworkAppConfig.getWWWDirFile(app, link);
	}

	/**
	 * Simulates a tap by handing the URL to the screen's client directly; the result says whether
	 * the client consumed it.
	 */
	private boolean tap(BaseWebViewActivity screen, String url) {
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		return client.shouldOverrideUrlLoading(screen.webView, url);
	}

	/**
	 * Content must be installed before launch, because the screen loads index.html from it as it
	 * is created.
	 */
	private SimpleWebViewActivity openPage() throws Exception {
		AppHost.installContent();
		return AppHost.launch(SimpleWebViewActivity.class,
				new Intent(app, SimpleWebViewActivity.class).putExtra(BaseWebViewActivity.ARGUMENT_URI, "index.html"));
	}

	/**
	 * Removes and returns the oldest unread started intent; reading it right after each tap keeps
	 * taps and intents paired.
	 */
	private Intent started(BaseWebViewActivity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void afxtTagsOpenTabScreenMediaPickerSpinnerAndGoBack() throws Exception {
		SimpleWebViewActivity screen = openPage();

		// The tab JSON is taken from the files dir, and afxt is cut out of the query passed on:
		// "?liga=7&afxt=…&activetab=1&hasvideo=false" becomes
		// "?liga=7&activetab=1&hasvideo=false".
		assertTrue(tap(screen, page("index.html") + "?liga=7&afxt=" + afxt("AFXTTab3") + "&activetab=1&hasvideo=false"));
		Intent tabs = started(screen);
		assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals(FrameworkAppConfig.getFilesDirFile(app, "AFXTTab3.json").toString(), tabs.getStringExtra(MainTabActivity.ARGUMENT_TABS_JSON));
		assertEquals(1, tabs.getIntExtra(MainTabActivity.ARGUMENT_ACTIVE_TAB, 0));
		assertFalse(tabs.getBooleanExtra(MainTabActivity.ARGUMENT_HAS_VIDEO, true));
		assertEquals("?liga=7&activetab=1&hasvideo=false", tabs.getStringExtra(BaseWebViewActivity.ARGUMENT_GET_PARAMETERS));

		assertTrue(tap(screen, "afxt://" + afxt("AFXTPhoto") + "?id=4&orientation=portrait"));
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		assertNotNull(picker.findViewById(R.id.btnMediaTakePicture));

		// a tag may come URL-encoded
		assertTrue(tap(screen, page("index.html") + "?afxt=" + URLEncoder.encode(afxt("AFXTShowSpinner"), "UTF-8")));
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// Hiding dismisses the very dialog shown before, not a newer one.
		assertTrue(tap(screen, page("index.html") + "?afxt=" + afxt("AFXTHideSpinner")));
		assertFalse(spinner.isShowing());

		assertTrue(tap(screen, "afxt://" + afxt("AFXTBack") + "?from=page"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void schemesVideosAdsAndExternalLinksLeaveThePage() throws Exception {
		SimpleWebViewActivity screen = openPage();

		// tel: becomes a dial intent and mailto: a sendto intent, while other schemes are started
		// with the URL as their data.
		assertTrue(tap(screen, "tel:0123"));
		assertEquals(Intent.ACTION_DIAL, started(screen).getAction());
		assertTrue(tap(screen, "mailto:fan@mail.example"));
		assertEquals(Intent.ACTION_SENDTO, started(screen).getAction());
		assertTrue(tap(screen, "vnd.youtube:abc"));
		assertEquals("vnd.youtube:abc", started(screen).getDataString());
		assertTrue(tap(screen, "http://video.example/clip.mp4"));
		Intent video = started(screen);
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://video.example/clip.mp4", video.getStringExtra("VIDEO_URL"));
		// The address after the go prefix is started as an intent of its own.
		assertTrue(tap(screen, page("index.html") + "?go=fanreport_ad:http://ad.example/"));
		assertEquals("http://ad.example/", started(screen).getDataString());
		assertFalse(tap(screen, page("index.html") + "?refresh"));

		assertTrue(tap(screen, "http://www.example.org/"));
		assertEquals("http://www.example.org/", started(screen).getDataString());
		// With checkActivities on, nothing resolves the browser intent, so the client shows the
		// error toast instead of failing.
		shadowOf(app).checkActivities(true);
		assertTrue(tap(screen, "http://www.example.org/"));
		assertEquals(app.getString(R.string.errorOpeningExternalBrowser), ShadowToast.getTextOfLatestToast());
		// a link to a server of config.json stays in the app
		FrameworkAppConfig.parseAndSetBasicConfigJson(app);
		assertFalse(tap(screen, "http://api.alpha-media.example/page.html"));
	}

	@Test
	public void linkOfAnotherTabSelectsIt() throws Exception {
		AppHost.installContent();
		MainTabActivity screen = AppHost.launch(MainTabActivity.class,
				new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.ARGUMENT_ACTIVE_TAB, 0));

		// A link to a page that another tab shows selects that tab, index 1 here, and loads the
		// page in the same WebView.
		assertTrue(tap(screen, page("runden.html")));
		assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(page("runden.html"), shadowOf(screen.webView).getLastLoadedUrl());
	}

	@Test
	public void pushAddsHistoryAndModalOpensNewScreen() throws Exception {
		SimpleWebViewActivity screen = openPage();

		// A push link keeps the screen and records the previous page, so history holds 1 entry and
		// going back yields index.html.
		assertFalse(tap(screen, page("runden.html") + "?transition=push"));
		assertEquals(1, screen.wVHistorySize());
		assertEquals(page("index.html"), screen.wVGoBackInHistory());

		// A modal link starts a new screen, and its query is passed on in full.
		assertTrue(tap(screen, page("runden.html") + "?transition=modal"));
		Intent modal = started(screen);
		assertEquals(SimpleWebViewActivity.class.getName(), modal.getComponent().getClassName());
		assertEquals(page("runden.html") + "?transition=modal", modal.getStringExtra(BaseWebViewActivity.ARGUMENT_URI));

		// news pages open pushed links modally
		assertTrue(tap(screen, page("news.html") + "?id=1&transition=push"));
		assertEquals(SimpleWebViewActivity.class.getName(), started(screen).getComponent().getClassName());
		// The count is 0 because the earlier go-back took the only entry and the news link added
		// none.
		assertEquals(0, screen.wVHistorySize());
	}
}
