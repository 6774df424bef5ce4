package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.serveSampleContent();
	}

	@Test
	public void showsSplash() {
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.ivSplashScreenCentered));
	}

	@Test
	public void firstStartDownloadsContentAndOpensFirstTab() throws Exception {
		BaseWebViewActivity screen = AppHost.startApp();
		assertTrue(screen instanceof SimpleWebViewActivity);
		File www = FrameworkAppConfig.getWWWDirFile(screen, null);
		assertTrue(new File(www, "index.html").exists());
		WebView webView = screen.webView;
		assertEquals("file://" + new File(www, "index.html"), Shadows.shadowOf(webView).getLastLoadedUrl());
	}
}
