package com.dramero.advframework;

import android.app.Application;

import com.dramero.advframework.util.ActivityCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * Each test is a new start of the app: ApplicationAdv has run, the framework's static state from
 * earlier tests is gone, and the stand-in server serves a fresh copy of the sample content.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		FrameworkAppConfig.frameworkBasicConfig = null;
		FrameworkAppConfig.frameworkButtonsConfig = null;
		ActivityCounter.reset();
		AppHost.serveSampleContent();
	}

	/**
	 * The update checks and downloads still running end with the test; the main looper is not run,
	 * so none of their results shows in the next test.
	 */
	@After
	public void finishBackgroundTasks() throws InterruptedException {
		AppHost.backgroundTasksDone().await(20, TimeUnit.SECONDS);
	}
}
