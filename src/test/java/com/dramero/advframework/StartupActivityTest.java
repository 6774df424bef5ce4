/*
 * Covers the startup path. It checks the application-level setup of FrameworkAppConfig for the
 * fanreport project and the splash screen. It also checks the alert when the framework is not
 * initialised, and the first content download that leads to SimpleWebViewActivity on the first
 * tab. Further tests cover a download cancelled by the user and offline starts with and without
 * stored content. Static FrameworkAppConfig fields are set directly to create each case.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dramero.advframework.fanreport.AdvWebViewClientExtended;
import com.dramero.advframework.webview.AdvWebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Start, first content download, offline start. */
public class StartupActivityTest extends AppTest {

	@Test
	public void applicationSetsUpFrameworkAndSplashShows() throws Exception {
		// The application picks FANREPORT, swaps AdvWebViewClient for the extended subclass
		// through classUtils, registers three AFXT functions and enables analytics.
		assertEquals(FrameworkAppConfig.KnownProjectUsingLibrary.FANREPORT, FrameworkAppConfig.currentProjectUsingLibrary);
		assertEquals(AdvWebViewClientExtended.class, FrameworkAppConfig.classUtils.getClass(AdvWebViewClient.class));
		assertTrue(FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTTab"));
		assertTrue(FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTPhoto"));
		assertTrue(FrameworkAppConfig.hasRegisteredToUseAfxtFuntion("AFXTVideo"));
		assertTrue(FrameworkAppConfig.useGoogleAnalyticsTracking);

		StartupActivity activity = AppHost.launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull(activity.findViewById(R.id.ivSplashScreenCentered));
	}

	@Test
	public void notInitialisedFrameworkShowsAlertWhoseOkClosesTheApp() {
		// A null SERVER_BASE_URL counts as a framework that was not initialised.
		FrameworkAppConfig.SERVER_BASE_URL = null;
		StartupActivity activity = AppHost.launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msgAppNotCorrectlyInitialized), shadowOf(alert).getMessage());
		// The activity stays open until the user confirms; only the OK button finishes it.
		assertFalse(activity.isFinishing());
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstStartDownloadsContentAndOpensFirstTab() throws Exception {
		BaseWebViewActivity screen = AppHost.startApp();

		assertTrue(screen instanceof SimpleWebViewActivity);
		File www = FrameworkAppConfig.getWWWDirFile(screen, null);
		// After startApp, www holds the downloaded pages, the info zip sits in the root directory,
		// and both configs are parsed.
		assertTrue(new File(www, "runden.html").exists());
		assertTrue(FrameworkAppConfig.getRootDirFile(screen, FrameworkAppConfig.INFO_ZIP_FILE_NAME).exists());
		assertEquals("runden.html", FrameworkAppConfig.frameworkBasicConfig.getTabs().get(1).getLink());
		assertEquals("Aktualisieren", FrameworkAppConfig.frameworkButtonsConfig.getButtons().get(0).getText());
		assertEquals("file://" + new File(www, "index.html"), screen.getHomeUrl());
	}

	@Test
	public void cancelledDownloadStillStartsTheApp() throws Exception {
		// a zip server that does not answer until the user has cancelled
		try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket is never accepted, so the download request gets no answer while the test
			// waits for the progress dialog.
			FrameworkAppConfig.DATA_ZIP_URL = "http://127.0.0.1:" + silentServer.getLocalPort() + "/data.zip";
			StartupActivity activity = AppHost.launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
			AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
			assertEquals(activity.getString(R.string.cancel),
					ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			AppHost.tap(DialogInterface.BUTTON_NEGATIVE);
		}
		// Even after the download is cancelled, the app goes on to the first content screen.
		assertTrue(AppHost.nextScreen() instanceof SimpleWebViewActivity);
	}

	@Test
	public void offlineStartWithStoredContentOpensFirstTab() throws Exception {
		AppHost.startApp();
		// Both parsed configs are cleared so the offline start must read them again from stored
		// content; the last check shows the buttons config was reloaded.
		FrameworkAppConfig.frameworkBasicConfig = null;
		FrameworkAppConfig.frameworkButtonsConfig = null;
		AppHost.setOnline(false);

		AppHost.launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		BaseWebViewActivity screen = AppHost.nextScreen();

		assertTrue(screen instanceof SimpleWebViewActivity);
		assertFalse(screen.isFinishing());
		assertEquals("file://" + FrameworkAppConfig.getWWWDirFile(screen, "index.html"), shadowOf(screen.webView).getLastLoadedUrl());
		assertNotNull(FrameworkAppConfig.frameworkButtonsConfig);
	}

	@Test
	public void offlineStartWithoutContentShowsNoNetworkAlert() {
		// Offline with nothing stored yet.
		AppHost.setOnline(false);
		StartupActivity activity = AppHost.launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.titleNetworkNotAvailable), shadowOf(alert).getTitle());
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens system Settings and finishes the activity.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());

		activity = AppHost.launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		// On a second launch, the negative button only finishes the activity.
		AppHost.tap(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
