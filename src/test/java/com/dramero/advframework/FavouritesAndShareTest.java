/*
 * Exercises the favourites store and the share menu end to end. The favourites tests drive the
 * page's JavaScript bridge and FanreportJSONParser against favorites.json in the root dir, and
 * check the file text, the toast and the star icon of the favourite button. The share test
 * registers share targets in the package manager and plays the page's share-data handshake through
 * the WebChromeClient. It then picks the share menu item and inspects the chooser intent. Each
 * test starts from the fresh app state that AppTest sets up.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.dramero.advframework.datamodel.model.AdvMenuItemDef;
import com.dramero.advframework.datamodel.parser.FanreportJSONParser;
import com.dramero.advframework.webview.JavaScriptFunctionsInterface;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/** Favourites and sharing. */
public class FavouritesAndShareTest extends AppTest {

	/**
	 * A complete league entry; its leagueid 7 is what the lookups below match on.
	 */
	private static final String LEAGUE = "{\"shortname\":\"RL\",\"longname\":\"Regionalliga\",\"leagueid\":\"7\",\"stateurlcode\":\"w\"}";

	/**
	 * Reads the current icon of the favourite button from the screen's menu definitions; the error
	 * means the page offered no such button.
	 */
	private int starIcon(BaseWebViewActivity screen) {
		for (AdvMenuItemDef item : screen.advMenuItems) {
			if (item.getItemId() == R.id.FAVORITE_BTN_ITEM_ID) {
				return item.getIconId();
			}
		}
		throw new AssertionError("no favourite button");
	}

	@Test
	public void pageTogglesLeagueInFavouritesAndStar() throws Exception {
		BaseWebViewActivity screen = AppHost.startApp();
		String runden = "file://" + FrameworkAppConfig.getWWWDirFile(app, "runden.html");
		AppHost.pageLoaded(screen, runden);
		// The bridge object the page reaches under the name ANDROIDJSFUNCTIONS.
		JavaScriptFunctionsInterface script = (JavaScriptFunctionsInterface) shadowOf(screen.webView).getJavascriptInterface("ANDROIDJSFUNCTIONS");
		File favorites = FrameworkAppConfig.getRootDirFile(app, "favorites.json");
		// Before any toggle the button shows the plain star.
		assertEquals(R.drawable.icon_star, starIcon(screen));

		// The first call adds the league: the file gains the entry, the toast starts with its
		// shortname, and the star switches to the active icon.
		script.addRemoveFavoriteFunction(LEAGUE, runden);
		assertTrue(FileUtils.readFileToString(favorites, StandardCharsets.UTF_8).contains("\"leagueid\":\"7\""));
		assertEquals("RL " + app.getString(R.string.toastAddedToFavorites), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.icon_star_active, starIcon(screen));

		// The identical call again removes it, leaving an empty JSON array and the plain star.
		script.addRemoveFavoriteFunction(LEAGUE, runden);
		assertEquals("[]", FileUtils.readFileToString(favorites, StandardCharsets.UTF_8));
		assertEquals("RL " + app.getString(R.string.toastRemovedFromFavorites), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.icon_star, starIcon(screen));
	}

	@Test
	public void favouritesRuleAddsRemovesAndFindsByLeagueId() throws Exception {
		File favorites = FrameworkAppConfig.getRootDirFile(app, "favorites.json");
		FanreportJSONParser parser = new FanreportJSONParser();
		// Same leagueid as LEAGUE but other names and an extra field, so it is found although no
		// stored entry looks like it.
		String sameLeague = "{\"shortname\":\"X\",\"longname\":\"X\",\"leagueid\":\"7\",\"stateurlcode\":\"x\",\"extra\":1}";
		String otherLeague = "{\"shortname\":\"O\",\"longname\":\"O\",\"leagueid\":\"8\",\"stateurlcode\":\"o\"}";

		assertFalse(parser.isFavorite(LEAGUE, favorites));
		parser.changeFavoritesJson(LEAGUE, true, favorites, app);
		parser.changeFavoritesJson(otherLeague, true, favorites, app);
		assertTrue(parser.isFavorite(sameLeague, favorites));

		// Removing by sameLeague deletes LEAGUE's entry, since only leagueid decides, while league
		// 8 stays.
		parser.changeFavoritesJson(sameLeague, false, favorites, app);
		assertFalse(parser.isFavorite(LEAGUE, favorites));
		assertTrue(parser.isFavorite(otherLeague, favorites));

		// a league without its required fields changes nothing
		parser.changeFavoritesJson("{\"shortname\":\"O\"}", false, favorites, app);
		assertTrue(parser.isFavorite(otherLeague, favorites));
		// an unreadable file counts as empty
		FileUtils.writeStringToFile(favorites, "not json", StandardCharsets.UTF_8);
		// An unparsable file behaves like an empty list, so the lookup returns false rather than
		// throwing.
		assertFalse(parser.isFavorite(otherLeague, favorites));
	}

	@Test
	public void favouritesFileIsResetOncePerInstall() throws Exception {
		File favorites = FrameworkAppConfig.getRootDirFile(app, "favorites.json");
		FileUtils.writeStringToFile(favorites, "[{\"leagueid\":\"1\"}]", StandardCharsets.UTF_8);
		// The first call overwrites whatever the file holds with an empty array.
		FanreportJSONParser.initFavoriteJsonIfNecessary(app);
		assertEquals("[]", FileUtils.readFileToString(favorites, StandardCharsets.UTF_8));

		FileUtils.writeStringToFile(favorites, "[{\"leagueid\":\"1\"}]", StandardCharsets.UTF_8);
		// The second call leaves the file alone, so the reset happens only once.
		FanreportJSONParser.initFavoriteJsonIfNecessary(app);
		assertEquals("[{\"leagueid\":\"1\"}]", FileUtils.readFileToString(favorites, StandardCharsets.UTF_8));
	}

	/**
	 * Registers an activity of the package that resolves ACTION_SEND with text/plain, labelled
	 * with the package name, so the share code finds it as an installed target.
	 */
	private void installApp(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		info.nonLocalizedLabel = packageName;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	@Test
	public void shareItemOffersPageNewsToMailWhatsAppFacebookAndGmail() throws Exception {
		// Four targets are registered; the mail package becomes the chooser's base intent and the
		// other three its extra entries.
		installApp("com.whatsapp");
		installApp("com.facebook.katana");
		installApp("com.google.android.gm");
		installApp("com.android.email");
		BaseWebViewActivity screen = AppHost.startApp();
		// With sharebutton=true in the query the screen offers the share menu item selected below.
		AppHost.pageLoaded(screen, "file://" + FrameworkAppConfig.getWWWDirFile(app, "index.html") + "?sharebutton=true");

		// the page logs, the app asks it for its share data, and the page answers with an alert
		WebChromeClient chrome = shadowOf(screen.webView).getWebChromeClient();
		// A console message from the page makes the app ask for share data, by loading a
		// javascript: URL that alerts getShareData().
		chrome.onConsoleMessage(new android.webkit.ConsoleMessage("ready", "index.html", 1, android.webkit.ConsoleMessage.MessageLevel.LOG));
		assertEquals("javascript:alert(getShareData())", shadowOf(screen.webView).getLastLoadedUrl());
		Class<?> receiverClass = Class.forName("android.webkit.JsResult$ResultReceiver");
		// JsResult is built by reflection around a proxy of its receiver interface whose methods
		// all return null, so confirming or cancelling the alert does nothing.
		Object receiver = Proxy.newProxyInstance(receiverClass.getClassLoader(), new Class<?>[] { receiverClass }, (proxy, method, args) -> null);
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiverClass, receiver));
		// The alert text is the page's answer: its share data as JSON, which the app keeps for the
		// share item.
		chrome.onJsAlert(screen.webView, "index.html", "{\"title\":\"Derby\",\"teaser\":\"3:1\",\"url\":\"http://fan.example/derby\"}", result);

		// Selecting the item builds the chooser from the stored share data.
		AppHost.select(screen, "share");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.email", mail.getPackage());
		// The mail text joins title, teaser and URL with blank lines between them.
		assertEquals("Derby\n\n3:1\n\nhttp://fan.example/derby", mail.getStringExtra(Intent.EXTRA_TEXT));

		Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Exactly three extra entries are expected, each a LabeledIntent whose text depends on its
		// package.
		assertEquals(3, offered.length);
		for (Parcelable parcelable : offered) {
			Intent intent = (LabeledIntent) parcelable;
			String packageName = intent.getComponent().getPackageName();
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (packageName.equals("com.whatsapp")) {
				// This package gets title and URL on two lines, without the teaser.
				assertEquals("Derby\nhttp://fan.example/derby", text);
			} else if (packageName.equals("com.facebook.katana")) {
				// This package gets the URL alone.
				assertEquals("http://fan.example/derby", text);
			} else {
				// The remaining entry must be the gm package, which gets the full text and a
				// subject.
				assertEquals("com.google.android.gm", packageName);
				assertEquals("Derby\n\n3:1\n\nhttp://fan.example/derby", text);
				assertEquals("Fanreport", intent.getStringExtra(Intent.EXTRA_SUBJECT));
			}
		}
	}
}
