package com.dramero.advframework;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void showsSplash() {
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.ivSplashScreenCentered));
	}
}
