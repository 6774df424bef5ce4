package com.dramero.advframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Does the host's part for the tests and the start command: serves the sample content of stubs/
 * from the stand-in server, points the app at it after ApplicationAdv has run, and plays Android's
 * activity manager by building each activity the app starts from its intent.
 */
public class AppHost {

	private static StubServer server;

	public static File content;
	public static File uploads;

	/** A fresh copy of the sample content, served from now on. Call after ApplicationAdv has run. */
	public static StubServer serveSampleContent() throws IOException {
		File folder = Files.createTempDirectory("stubserver").toFile();
		content = new File(folder, "content");
		uploads = new File(folder, "uploads");
		FileUtils.copyDirectory(new File("stubs/content"), content);
		if (server == null) {
			server = new StubServer(content, uploads);
		}
		server.setFolders(content, uploads);

		FrameworkAppConfig.SERVER_BASE_URL = server.url("");
		FrameworkAppConfig.DATA_ZIP_URL = server.url("/fanreport_de_android.zip");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		return server;
	}

	/** Runs the main looper, moving its clock on, until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the background tasks and the posted work of the main looper run for a while. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Waits for the app to start an activity, then builds it from that intent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T nextScreen() throws ClassNotFoundException {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return (T) launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Starts the app as Android does and returns its first content screen. */
	public static BaseWebViewActivity startApp(boolean print) throws ClassNotFoundException {
		Activity screen = launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		while (!(screen instanceof BaseWebViewActivity)) {
			if (print) {
				print(screen);
			}
			screen = nextScreen();
		}
		if (print) {
			print(screen);
		}
		return (BaseWebViewActivity) screen;
	}

	public static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		if (screen instanceof SherlockActivity) {
			ActionBar actionBar = ((SherlockActivity) screen).getSupportActionBar();
			System.out.println("   title: " + actionBar.getTitle());
			for (int i = 0; i < actionBar.getTabCount(); i++) {
				System.out.println("   tab: " + actionBar.getTabAt(i).getText());
			}
		}
		if (screen instanceof BaseWebViewActivity) {
			WebView webView = ((BaseWebViewActivity) screen).webView;
			System.out.println("   web view: " + shadowOf(webView).getLastLoadedUrl());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
			ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
			System.out.println("   dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
		}
	}
}
