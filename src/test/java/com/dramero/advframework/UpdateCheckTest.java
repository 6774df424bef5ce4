/*
 * Runs the app's start-of-screen check against server files that each test writes under
 * AppHost.content, then checks the dialog that follows or the data left on disk. Most tests call
 * AppHost.startApp first and then launch DisplayDataActivity through startScreen, which waits for
 * background work so that dialogs and downloads are done before the assertions. The two survey
 * tests switch the static FrameworkAppConfig.currentProjectUsingLibrary to BIOMIN_MYCOFIX and the
 * login flag, so they depend on that shared static state.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The update check on every screen start, and the survey file of BIOMIN_MYCOFIX. */
public class UpdateCheckTest extends AppTest {

	/**
	 * Writes the text as UTF-8 and then sets the modification time, because the survey test
	 * decides whether a download happens by that time alone.
	 */
	private void writeServerFile(String path, String text, long lastModified) throws Exception {
		File file = new File(AppHost.content, path);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		file.setLastModified(lastModified);
	}

	/**
	 * Waits for background tasks after launch, so any update dialog or download has finished
	 * before the caller asserts.
	 */
	private DisplayDataActivity startScreen() {
		DisplayDataActivity screen = AppHost.launch(DisplayDataActivity.class, new Intent());
		AppHost.awaitBackgroundTasks();
		return screen;
	}

	@Test
	public void forcedAppVersionAboveInstalledShowsStoreDialog() throws Exception {
		// App version 1.0.1 is forced here, and the tests expect the installed app to be 1.0.0, so
		// the store dialog must appear.
		AppHost.startApp();
		writeServerFile("fanreport_de-info_android.json",
				"{\"zip-version\": \"1.0\", \"android-force-install-app-version\": \"1.0.1\"}", System.currentTimeMillis());
		DisplayDataActivity screen = startScreen();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.titleNewAPKInMarket), shadowOf(alert).getTitle());
		// Confirming the store dialog is expected to lead to the dialog saying no market app is
		// installed.
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.alert_market_marketapp_not_installed_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void newerZipShowsNewDataDialogWhoseYesDownloadsAndRestarts() throws Exception {
		AppHost.startApp();
		startScreen();
		// With unchanged server data, the first start must leave no dialog showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The new index.html is written before the info file is raised to zip version 1.1, so the
		// data the app fetches after the user says yes already holds this page.
		writeServerFile("fanreport_de_android/www/index.html", "<html>news 1.1</html>", System.currentTimeMillis());
		writeServerFile("fanreport_de-info_android.json",
				"{\"zip-version\": \"1.1\", \"android-force-install-app-version\": \"1.0.0\"}", System.currentTimeMillis());
		DisplayDataActivity screen = startScreen();
		assertEquals(screen.getString(R.string.titleNewDataOnServer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		AppHost.tap(DialogInterface.BUTTON_POSITIVE);
		BaseWebViewActivity restarted = AppHost.nextScreen();
		assertTrue(restarted instanceof SimpleWebViewActivity);
		assertTrue(restarted.getIntent().getBooleanExtra(BaseWebViewActivity.ARGUMENT_IS_STARTUP_ACTIVITY, false));
		assertEquals("<html>news 1.1</html>", FileUtils.readFileToString(
				FrameworkAppConfig.getWWWDirFile(screen, "index.html"), StandardCharsets.UTF_8));
	}

	@Test
	public void brokenNewZipKeepsTheDataAndIsAskedForAgain() throws Exception {
		AppHost.startApp();
		// A body that is not a zip makes unpacking fail; the test expects the old index.html to
		// stay, and the next start still to offer 1.1 as new.
		writeServerFile("fanreport_de_android.zip", "not a zip", System.currentTimeMillis());
		writeServerFile("fanreport_de-info_android.json",
				"{\"zip-version\": \"1.1\", \"android-force-install-app-version\": \"1.0.0\"}", System.currentTimeMillis());
		startScreen();
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);
		AppHost.nextScreen();
		assertTrue(FrameworkAppConfig.getWWWDirFile(app, "index.html").exists());

		DisplayDataActivity screen = startScreen();
		assertEquals(screen.getString(R.string.titleNewDataOnServer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void surveyIsDownloadedOnlyWhenItChanged() throws Exception {
		// Truncated to whole seconds (1234567 ms becomes 1234000) and set one minute back, so the
		// time survives a seconds-only date such as an HTTP Last-Modified header unchanged.
		long lastModified = System.currentTimeMillis() / 1000 * 1000 - 60000;
		writeServerFile("fileadmin/app/survey-data.js", "var survey = 1;", lastModified);
		AppHost.startApp();
		FrameworkAppConfig.currentProjectUsingLibrary = FrameworkAppConfig.KnownProjectUsingLibrary.BIOMIN_MYCOFIX;
		FrameworkAppConfig.setLoggedIn(app, true);
		File survey = FrameworkAppConfig.getWWWDirFile(app, "js/survey-data.js");

		startScreen();
		assertEquals("var survey = 1;", FileUtils.readFileToString(survey, StandardCharsets.UTF_8));
		assertTrue(AppHost.httpsRequests.contains(FrameworkAppConfig.BIOMIN_SURVEY_LOGGED_IN_FILE_URL));

		// Deleting the local copy alone does not trigger a new download; only a changed server
		// time (10000 ms later, below) does.
		survey.delete();
		startScreen();
		assertFalse(survey.exists());

		writeServerFile("fileadmin/app/survey-data.js", "var survey = 2;", lastModified + 10000);
		startScreen();
		assertEquals("var survey = 2;", FileUtils.readFileToString(survey, StandardCharsets.UTF_8));
	}

	@Test
	public void surveyPageGetsLoginAndIsReloadedAfterLogin() throws Exception {
		FrameworkAppConfig.currentProjectUsingLibrary = FrameworkAppConfig.KnownProjectUsingLibrary.BIOMIN_MYCOFIX;
		// One tab with id 0 that links survey/index.html; ARGUMENT_ACTIVE_TAB 0 opens exactly that
		// tab.
		FileUtils.writeStringToFile(FrameworkAppConfig.getFilesDirFile(app, "config.json"),
				"{\"tabs\": [{\"id\": 0, \"tab\": \"Umfrage\", \"link\": \"survey/index.html\"}]}", StandardCharsets.UTF_8);
		String survey = "file://" + FrameworkAppConfig.getWWWDirFile(app, "survey/index.html");
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class,
				new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.ARGUMENT_ACTIVE_TAB, 0)).setup();
		MainTabActivity screen = controller.get();
		assertEquals(survey, shadowOf(screen.webView).getLastLoadedUrl());

		FrameworkAppConfig.setLoggedIn(app, true);
		// The flag set here is expected to cause one reload with "?loggedin=true" on resume, after
		// which the screen clears it.
		FrameworkAppConfig.biominJustLoggedIn = true;
		controller.pause().resume();
		assertEquals(survey + "?loggedin=true", shadowOf(screen.webView).getLastLoadedUrl());
		assertFalse(FrameworkAppConfig.biominJustLoggedIn);
	}
}
