/*
 * Table-style checks of the helpers beneath the screens: version comparison, external-link
 * detection before and after servers are configured, config file choice by stored language,
 * reading URL parameters with WebViewTags, Unzipper path handling, and AdvMenuItemDef parcelling.
 * The language test undoes its static registration in a finally block.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.dramero.advframework.datamodel.model.AdvMenuItemDef;
import com.dramero.advframework.datamodel.model.SupportedLanguage;
import com.dramero.advframework.datamodel.model.WebViewTags;
import com.dramero.advframework.datamodel.parser.JSONParser;
import com.dramero.advframework.util.DownloadUnzipParseZipFileAsync;
import com.dramero.advframework.util.Unzipper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules beneath the screens: versions, links, config names, URL tags, unzip and menu items. */
public class RulesTest extends AppTest {

	@Test
	public void isHigherVersionComparesNumbersPartByPart() {
		// Parts compare as numbers, so 10 beats 9. An extra non-zero part wins (1.0.1 over 1.0)
		// but an extra zero does not (1.0.0 against 1.0). A non-numeric part or a null version
		// gives false.
		assertTrue(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "1.10", "1.9"));
		assertTrue(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "1.0.1", "1.0.0"));
		assertTrue(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "2", "1.9"));
		assertTrue(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "1.0.1", "1.0"));
		assertFalse(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "1.0.0", "1.0"));
		assertFalse(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "1.9", "1.10"));
		assertFalse(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "1.0", "1.0"));
		assertFalse(DownloadUnzipParseZipFileAsync.isHigherVersion(app, "1.x", "1.0"));
		assertFalse(DownloadUnzipParseZipFileAsync.isHigherVersion(app, null, "1.0"));
	}

	@Test
	public void externalLinksAreHttpLinksToServersNotInConfig() {
		// Only http and https links can be external; null, file, javascript and relative links
		// never are.
		assertFalse(FrameworkAppConfig.isExternalLink(null));
		assertFalse(FrameworkAppConfig.isExternalLink("file:///data/www/index.html"));
		assertFalse(FrameworkAppConfig.isExternalLink("javascript:reload()"));
		assertFalse(FrameworkAppConfig.isExternalLink("index.html"));
		assertTrue(FrameworkAppConfig.isExternalLink("https://www.example.org/"));
		assertTrue(FrameworkAppConfig.isExternalLink("http://api.alpha-media.example/x.html"));

		// The config lists one server and an empty entry, and the empty entry must not break the
		// check. Links on the listed server then count as internal, while a host name appearing
		// only in the path does not.
		FrameworkAppConfig.frameworkBasicConfig = new JSONParser().parseConfigJson(new ByteArrayInputStream(
				"{\"servers\": [{\"server\": \"http://api.alpha-media.example\"}, {}]}".getBytes(StandardCharsets.UTF_8)));
		assertFalse(FrameworkAppConfig.isExternalLink("http://api.alpha-media.example/x.html"));
		assertTrue(FrameworkAppConfig.isExternalLink("http://www.example.org/api.alpha-media.example"));
	}

	@Test
	public void configJsonNameFollowsStoredLanguageOnlyWhenLanguagesAreOffered() {
		FrameworkAppConfig.setSelectedAppLanguage(app, "en");
		// Without the language function registered, the stored language is ignored.
		assertEquals("config.json", FrameworkAppConfig.getConfigJsonName(app));
		ArrayList<String> used = ReflectionHelpers.getStaticField(FrameworkAppConfig.class, "usedAfxtFunctions");
		FrameworkAppConfig.useAfxtFuntion(FrameworkAppConfig.AFXT_CHOOSE_LANGUAGE_SETTINGS);
		try {
			// Registered but with supportedLanguages still null, the default name is kept.
			assertEquals("config.json", FrameworkAppConfig.getConfigJsonName(app));
			FrameworkAppConfig.supportedLanguages = new ArrayList<>(Arrays.asList(new SupportedLanguage("Deutsch", "de", "config.json"),
					new SupportedLanguage("English", "en", "config_en.json"), new SupportedLanguage("Français", "fr", "")));
			assertEquals("config_en.json", FrameworkAppConfig.getConfigJsonName(app));
			// "EN" matches no entry as stored, so the name falls back to config.json.
			FrameworkAppConfig.setSelectedAppLanguage(app, "EN");
			assertEquals("config.json", FrameworkAppConfig.getConfigJsonName(app));
			FrameworkAppConfig.setSelectedAppLanguage(app, "fr");
			// French has an empty config name, which also falls back to config.json.
			assertEquals("config.json", FrameworkAppConfig.getConfigJsonName(app));
		} finally {
			used.remove(FrameworkAppConfig.AFXT_CHOOSE_LANGUAGE_SETTINGS);
			FrameworkAppConfig.supportedLanguages = null;
		}
	}

	@Test
	public void webViewTagsReadParametersOfAppPagesOnly() {
		String local = "file://" + FrameworkAppConfig.getWWWDirFile(app, "index.html");
		// On app pages, repeated names return every value in order, URL-decoded.
		assertEquals(Arrays.asList("a", "b c"), WebViewTags.getValues(local + "?afxt=a&x=1&afxt=b%20c", "afxt", app));
		// Pages under SERVER_BASE_URL count as app pages too.
		assertEquals("2", WebViewTags.getValue(FrameworkAppConfig.SERVER_BASE_URL + "/page.html?id=2", "id", app));
		assertEquals("QUZYVEJhY2s=", WebViewTags.getValue("afxt://QUZYVEJhY2s=?afxt=QUZYVEJhY2s=", "afxt", app));
		// Pages on other hosts and a null URL give an empty list, while a missing name on an app
		// page gives null.
		assertTrue(WebViewTags.getValues("http://www.example.org/page.html?id=2", "id", app).isEmpty());
		assertTrue(WebViewTags.getValues(null, "id", app).isEmpty());
		assertEquals(null, WebViewTags.getValue(local + "?x=1", "id", app));

		// pushed news pages open modally
		assertEquals("modal", WebViewTags.getValue(local.replace("index", "news") + "?transition=push", "transition", app));
		assertEquals("modal", WebViewTags.getValue(local.replace("index", "teamderrunde") + "?transition=push", "transition", app));
		assertEquals("push", WebViewTags.getValue(local + "?transition=push", "transition", app));
	}

	@Test
	public void unzipperSkipsEntriesOutsideTheTargetFolder() throws Exception {
		File folder = Files.createTempDirectory("unzip").toFile();
		File target = new File(folder, "out");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// A directory, a normal file, one entry climbing out with ../ and one climbing through
			// www/../../. Each entry's content is its own name, so the read below checks both path
			// and content.
			for (String name : new String[] { "www/", "www/index.html", "../evil.txt", "www/../../out2/evil.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		Unzipper.storeZipStream(new ByteArrayInputStream(zip.toByteArray()), target.toString());

		assertEquals("www/index.html", new String(Files.readAllBytes(new File(target, "www/index.html").toPath()), StandardCharsets.UTF_8));
		// Neither escaping entry is written next to out.
		assertFalse(new File(folder, "evil.txt").exists());
		assertFalse(new File(folder, "out2/evil.txt").exists());
		try {
			// Bytes that are not a zip make storeZipStream throw IOException; reaching fail means
			// nothing was thrown.
			Unzipper.storeZipStream(new ByteArrayInputStream("not a zip".getBytes(StandardCharsets.UTF_8)), target.toString());
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void menuItemSurvivesParcelRoundTrip() {
		// Both unlocked values are run, so the flag must round-trip as true and as false.
		for (boolean unlocked : new boolean[] { true, false }) {
			AdvMenuItemDef item = new AdvMenuItemDef("Profil", "profil.html", 17, unlocked);
			item.setAfxtButtonId(4);
			item.setIconId(R.drawable.icon_user);
			Parcel parcel = Parcel.obtain();
			item.writeToParcel(parcel, 0);
			// Rewinds to the start before reading, since writing leaves the position at the end of
			// the data.
			parcel.setDataPosition(0);
			AdvMenuItemDef copy = AdvMenuItemDef.CREATOR.createFromParcel(parcel);

			assertEquals("Profil", copy.getTitle());
			assertEquals("profil.html", copy.getUrl());
			assertEquals(17, copy.getItemId());
			assertEquals(4, copy.getAfxtButtonId());
			assertEquals(R.drawable.icon_user, copy.getIconId());
			assertEquals(unlocked, copy.isUnlocked());
		}
	}
}
