/*
 * Checks three housekeeping behaviours under Robolectric. A handled exception reported through
 * ACRA leads to a mail intent and a toast. A file left in the cache directory is gone once
 * StartupActivity launches, while the directory itself stays. The media file survives until the
 * last of two DisplayDataActivity screens is destroyed. Each test drives lifecycles by hand and
 * reads its results only from shadows and the file system.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Crash reports, the cache and the temporary media files. */
public class HousekeepingTest extends AppTest {

	@Test
	public void crashReportShowsToastAndGoesToMailApp() {
		// a new process of the app: ACRA is set up by ApplicationAdv once per process
		ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
		app.onCreate();

		ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
		// The mail activity may not be queued at once, so the test polls until one is pending
		// before reading it.
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "crash.reports@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The body is checked only by substring, so it need only contain the exception message.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.report_message)));
	}

	@Test
	public void cacheIsTrimmedAtStartAndMediaFilesGoWithTheLastScreen() throws Exception {
		File cached = new File(app.getCacheDir(), "old/page.cache");
		// Both mkdirs and createNewFile return true only when they create something, so this also
		// proves the file did not exist before the launch.
		assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
		AppHost.launch(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		assertFalse(cached.exists());
		assertTrue(app.getCacheDir().exists());

		File media = FrameworkAppConfig.getMediaDirFile(app, "1234");
		assertTrue(media.createNewFile());
		ActivityController<DisplayDataActivity> first = Robolectric.buildActivity(DisplayDataActivity.class).setup();
		ActivityController<DisplayDataActivity> second = Robolectric.buildActivity(DisplayDataActivity.class).setup();
		// Destroying the first screen while the second is still alive leaves the file in place, so
		// deletion waits until no DisplayDataActivity remains.
		first.pause().stop().destroy();
		assertTrue(media.exists());
		second.pause().stop().destroy();
		assertFalse(media.exists());
	}
}
