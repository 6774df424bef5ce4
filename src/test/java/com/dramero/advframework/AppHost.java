package com.dramero.advframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Does the host's part for the tests and the start command: serves the sample content of stubs/
 * from the stand-in server, points the app at it after ApplicationAdv has run, and plays Android's
 * activity manager by building each activity the app starts from its intent.
 */
public class AppHost {

	private static StubServer server;
	private static int printedDialogs;

	/** Set by the start command: every screen and dialog is printed as it comes. */
	public static boolean print = false;

	public static File content;
	public static File uploads;

	/** The https addresses that the app opened since the test began. */
	public static final List<String> httpsRequests = new ArrayList<>();

	static {
		// There is no TLS here: the app's https addresses are fetched over http, through the proxy
		// settings below, from the stand-in server. Set once, by the first test class.
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					httpsRequests.add(url.toString());
					return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
		}
	}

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
		httpsRequests.clear();

		FrameworkAppConfig.SERVER_BASE_URL = server.url("");
		FrameworkAppConfig.DATA_ZIP_URL = server.url("/fanreport_de_android.zip");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		return server;
	}

	/** Stores the sample content in the app as a finished download would. */
	public static void installContent() throws IOException {
		FileUtils.copyDirectory(new File(content, "fanreport_de_android"),
				FrameworkAppConfig.getFilesDirFile(RuntimeEnvironment.getApplication(), null));
		FileUtils.copyFile(new File(content, FrameworkAppConfig.INFO_ZIP_FILE_NAME),
				FrameworkAppConfig.getRootDirFile(RuntimeEnvironment.getApplication(), FrameworkAppConfig.INFO_ZIP_FILE_NAME));
	}

	/** Runs the main looper, moving its clock on, until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			printDialog();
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

	/** Opens when the background tasks started so far (they run one after the other) are done. */
	public static CountDownLatch backgroundTasksDone() {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		return done;
	}

	/** Waits until the background tasks started so far are done, and lets their results show. */
	public static void awaitBackgroundTasks() {
		CountDownLatch done = backgroundTasksDone();
		waitFor(() -> done.getCount() == 0);
		settle();
	}

	/** The user taps a button of the latest dialog. */
	public static void tap(int whichButton) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the screen's action-bar menu, in order. */
	public static List<String> menuTitles(BaseWebViewActivity screen) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < screen.menu.size(); i++) {
			titles.add(String.valueOf(screen.menu.getItem(i).getTitle()));
		}
		return titles;
	}

	/** The user selects the menu item with that title. */
	public static void select(BaseWebViewActivity screen, String title) {
		for (int i = 0; i < screen.menu.size(); i++) {
			if (title.equals(String.valueOf(screen.menu.getItem(i).getTitle()))) {
				shadowOf(screen).clickMenuItem(screen.menu.getItem(i).getItemId());
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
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

	/** Plays what the WebView does when it loads a page: it goes to the URL and calls the client. */
	public static void pageLoaded(BaseWebViewActivity screen, String url) {
		screen.webView.loadUrl(url);
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		client.onPageStarted(screen.webView, url, null);
		client.onPageFinished(screen.webView, url);
		settle();
	}

	/** Starts the app as Android does and returns its first content screen, its page loaded. */
	public static BaseWebViewActivity startApp() throws ClassNotFoundException {
		Activity screen = launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		while (!(screen instanceof BaseWebViewActivity)) {
			printScreen(screen);
			screen = nextScreen();
		}
		BaseWebViewActivity contentScreen = (BaseWebViewActivity) screen;
		String url = shadowOf(contentScreen.webView).getLastLoadedUrl();
		pageLoaded(contentScreen, url);
		printScreen(screen);
		if (print) {
			System.out.println("   page loaded: " + url);
		}
		return contentScreen;
	}

	private static void printScreen(Activity screen) {
		if (!print) {
			return;
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		if (screen instanceof SherlockActivity) {
			ActionBar actionBar = ((SherlockActivity) screen).getSupportActionBar();
			System.out.println("   title: " + actionBar.getTitle());
			for (int i = 0; i < actionBar.getTabCount(); i++) {
				System.out.println("   tab: " + actionBar.getTabAt(i).getText());
			}
		}
		if (screen instanceof BaseWebViewActivity) {
			BaseWebViewActivity webScreen = (BaseWebViewActivity) screen;
			for (int i = 0; webScreen.menu != null && i < webScreen.menu.size(); i++) {
				System.out.println("   menu item: " + webScreen.menu.getItem(i).getTitle());
			}
		}
		printDialog();
	}

	private static void printDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; print && printedDialogs < dialogs.size(); printedDialogs++) {
			System.out.println("   dialog:" + texts(dialogs.get(printedDialogs).getWindow().getDecorView()));
		}
	}

	/** The texts of the view and the views it holds, each in brackets. */
	public static String texts(View view) {
		String texts = "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts = " [" + ((TextView) view).getText() + "]";
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
