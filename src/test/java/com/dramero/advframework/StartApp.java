package com.dramero.advframework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app against the stand-in server and prints each
 * screen up to the first content screen. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.print = true;
		System.out.println("content server: " + AppHost.serveSampleContent().url(""));
		AppHost.startApp();
	}
}
