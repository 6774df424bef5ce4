/*
 * Exercises MainTabActivity. It checks that action bar tabs are built from a tabs JSON, that the
 * tab given by ARGUMENT_ACTIVE_TAB is selected, and that each chosen tab's link loads into the
 * WebView. It also covers keeping the tab across an orientation change, merging GET parameters,
 * dropping Tab3's second tab when there is no video, and the order in which Back walks history,
 * returns to the start tab and finishes. Small helpers build the launch intent, read the last
 * loaded URL from the WebView shadow, turn a link into its www file URL, send a Back key and write
 * a tabs file.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The tab screen, with its GET-parameter, Tab3/hasvideo and Back rules. */
public class MainTabActivityTest extends AppTest {

	/**
	 * Each launch here starts from this intent, so the active tab index is the only extra unless a
	 * test adds more.
	 */
	private Intent tabs(int activeTab) {
		return new Intent(app, MainTabActivity.class).putExtra(MainTabActivity.ARGUMENT_ACTIVE_TAB, activeTab);
	}

	private String loaded(MainTabActivity screen) {
		return shadowOf(screen.webView).getLastLoadedUrl();
	}

	private String page(String link) {
		return "file://" + FrameworkAppConfig.getWWWDirFile(app, link);
	}

	private void back(MainTabActivity screen) {
		// Calls onKeyDown directly, so only the activity's own Back handling runs.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private File tabsJson(String name, String tabs) throws Exception {
		// Writes the given tab objects, wrapped in a tabs array, at the path getTabsJsonFile
		// resolves for the name; tests pass that path through ARGUMENT_TABS_JSON.
		File file = FrameworkAppConfig.getTabsJsonFile(name, app, false);
		FileUtils.writeStringToFile(file, "{\"tabs\": [" + tabs + "]}", StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void tabsFromConfigActiveTabFromIntentAndChosenTabLoadsItsLink() throws Exception {
		AppHost.installContent();
		MainTabActivity screen = AppHost.launch(MainTabActivity.class, tabs(1));
		ActionBar actionBar = screen.getSupportActionBar();

		// Going by these checks, the installed content has two tabs: News first, and runden.html
		// on tab 1.
		assertEquals(2, actionBar.getTabCount());
		assertEquals("News", actionBar.getTabAt(0).getText());
		assertEquals(1, actionBar.getSelectedNavigationIndex());
		assertEquals(page("runden.html"), loaded(screen));
		// The WebView is tagged with the selected tab index under TABID, so the current tab can be
		// read back from the view.
		assertEquals(1, screen.webView.getTag(R.id.TABID));

		actionBar.setSelectedNavigationItem(0);
		assertEquals(page("index.html"), loaded(screen));
		assertEquals(0, screen.webView.getTag(R.id.TABID));
	}

	@Test
	public void turningTheDeviceKeepsTheScreenAndItsTab() throws Exception {
		AppHost.installContent();
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, tabs(0)).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After the orientation change, the controller's current activity must not be finishing,
		// must still show tab 1 and must have started no other activity.
		controller.configurationChange(landscape);

		MainTabActivity screen = controller.get();
		assertFalse(screen.isFinishing());
		assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void getParametersGoToTabsBeforeTheFirstTabWithIdTwo() throws Exception {
		File json = tabsJson("Tabs.json", "{\"id\": 0, \"tab\": \"A\", \"link\": \"a.html?view=roundOverview\"},"
				+ "{\"id\": 1, \"tab\": \"B\", \"link\": \"b.html?view=ligaNews\"}, {\"id\": 2, \"tab\": \"C\", \"link\": \"c.html\"},"
				+ "{\"id\": 5, \"tab\": \"D\", \"link\": \"d.html\"}");
		MainTabActivity screen = AppHost.launch(MainTabActivity.class, tabs(0)
				.putExtra(MainTabActivity.ARGUMENT_TABS_JSON, json.toString())
				.putExtra(BaseWebViewActivity.ARGUMENT_GET_PARAMETERS, "?liga=7"));
		ActionBar actionBar = screen.getSupportActionBar();

		// Worked trace: tab 0's link says view=roundOverview but loads view=ligaNews, and tab 1
		// does the reverse. In both, liga=7 is appended after an ampersand in place of the
		// parameter's leading question mark. The tabs with ids 2 and 5 load their links unchanged.
		assertEquals(page("a.html?view=ligaNews&liga=7"), loaded(screen));
		actionBar.setSelectedNavigationItem(1);
		assertEquals(page("b.html?view=roundOverview&liga=7"), loaded(screen));
		actionBar.setSelectedNavigationItem(2);
		assertEquals(page("c.html"), loaded(screen));
		actionBar.setSelectedNavigationItem(3);
		assertEquals(page("d.html"), loaded(screen));

		// a new intent brings its own parameters in place of the earlier ones
		screen.onNewIntent(tabs(0).putExtra(BaseWebViewActivity.ARGUMENT_GET_PARAMETERS, "&liga=8"));
		// "&liga=8" gives the same URL form that "?liga=7" gave, so the parameter's leading
		// separator is normalised and the earlier liga=7 is gone.
		assertEquals(page("a.html?view=ligaNews&liga=8"), loaded(screen));
	}

	@Test
	public void tab3WithoutVideoDropsItsSecondTab() throws Exception {
		String threeTabs = "{\"id\": 0, \"tab\": \"A\", \"link\": \"a.html\"}, {\"id\": 1, \"tab\": \"Video\", \"link\": \"v.html\"},"
				+ "{\"id\": 2, \"tab\": \"C\", \"link\": \"c.html\"}";
		// Tab3.json and Tab4.json get identical content, so only the file name decides whether the
		// video tab is dropped.
		File tab3 = tabsJson("Tab3.json", threeTabs);
		File other = tabsJson("Tab4.json", threeTabs);

		ActionBar withoutVideo = AppHost.launch(MainTabActivity.class, tabs(0)
				.putExtra(MainTabActivity.ARGUMENT_TABS_JSON, tab3.toString())
				.putExtra(MainTabActivity.ARGUMENT_HAS_VIDEO, false)).getSupportActionBar();
		// Without video, Tab3.json loses its entry at index 1, so three tabs become two and C
		// moves to index 1.
		assertEquals(2, withoutVideo.getTabCount());
		assertEquals("C", withoutVideo.getTabAt(1).getText());

		assertEquals(3, AppHost.launch(MainTabActivity.class, tabs(0)
				.putExtra(MainTabActivity.ARGUMENT_TABS_JSON, tab3.toString())
				.putExtra(MainTabActivity.ARGUMENT_HAS_VIDEO, true)).getSupportActionBar().getTabCount());
		// With any other file name, all three tabs stay even when hasvideo is false.
		assertEquals(3, AppHost.launch(MainTabActivity.class, tabs(0)
				.putExtra(MainTabActivity.ARGUMENT_TABS_JSON, other.toString())
				.putExtra(MainTabActivity.ARGUMENT_HAS_VIDEO, false)).getSupportActionBar().getTabCount());
	}

	@Test
	public void backWalksHistoryThenStartTabThenCloses() throws Exception {
		AppHost.installContent();
		MainTabActivity screen = AppHost.launch(MainTabActivity.class, tabs(0));
		ActionBar actionBar = screen.getSupportActionBar();

		// The history entry is added while tab 0 is selected, before switching to tab 1.
		screen.wVAddHistoryEntry(page("index.html?page=2"));
		actionBar.setSelectedNavigationItem(1);
		// The first Back returns to the history entry even though tab 1 is selected, so history is
		// used before the tab rule.
		back(screen);
		assertEquals(page("index.html?page=2"), loaded(screen));
		back(screen);
		// With history used up, Back selects the start tab, which is the tab the screen was opened
		// on.
		assertEquals(0, actionBar.getSelectedNavigationIndex());
		assertFalse(screen.isFinishing());
		// On the start tab with no history left, Back finishes the screen.
		back(screen);
		assertTrue(screen.isFinishing());

		// opened on tab 1, Back leads there and closes from there
		screen = AppHost.launch(MainTabActivity.class, tabs(1));
		screen.getSupportActionBar().setSelectedNavigationItem(0);
		back(screen);
		// Here the start tab is 1, so Back from tab 0 goes to tab 1 rather than closing.
		assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
		assertFalse(screen.isFinishing());
		back(screen);
		assertTrue(screen.isFinishing());
	}
}
