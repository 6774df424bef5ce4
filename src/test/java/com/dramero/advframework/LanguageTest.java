/*
 * Drives the first-start language prompt for a project that registers the choose-language AFXT
 * function with two languages: German on config.json and English on config_en.json. The test
 * selects the second spinner entry and confirms. It then checks the stored language, the resolved
 * config name, and the restarted screen's home URL, prompt extra and locale. Finally it checks
 * that the menu item preselects English and that a later start keeps English without prompting.
 * The registration and the language list are static, so unregister clears both after each test.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dramero.advframework.datamodel.model.SupportedLanguage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The language choice of a project that registers AFXTChooseLanguageSettings. */
public class LanguageTest extends AppTest {

	@After
	public void unregister() {
		// The list is read by reflection and the registration is removed directly, so later tests
		// in the same JVM do not see the language function registered.
		ArrayList<String> used = ReflectionHelpers.getStaticField(FrameworkAppConfig.class, "usedAfxtFunctions");
		used.remove(FrameworkAppConfig.AFXT_CHOOSE_LANGUAGE_SETTINGS);
		FrameworkAppConfig.supportedLanguages = null;
	}

	/**
	 * Depth-first search that returns the first Spinner in pre-order, or null when the tree has
	 * none. The loop condition holds the ViewGroup check, so a leaf that is not a Spinner falls
	 * straight through to null.
	 */
	private static Spinner spinner(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner spinner = spinner(((ViewGroup) view).getChildAt(i));
			if (spinner != null) {
				return spinner;
			}
		}
		return null;
	}

	@Test
	public void firstStartPromptsStoresChoiceRestartsAndUsesLanguageConfigAndLocale() throws Exception {
		FrameworkAppConfig.useAfxtFuntion(FrameworkAppConfig.AFXT_CHOOSE_LANGUAGE_SETTINGS);
		FrameworkAppConfig.supportedLanguages = new ArrayList<>(Arrays.asList(
				new SupportedLanguage("Deutsch", "de", "config.json"), new SupportedLanguage("English", "en", "config_en.json")));
		// The English config names a single News tab whose link is en/index.html, and that link
		// becomes the expected home URL below.
		FileUtils.writeStringToFile(new File(AppHost.content, "fanreport_de_android/config_en.json"),
				"{\"tabs\": [{\"id\": 0, \"tab\": \"News\", \"link\": \"en/index.html\"}]}", StandardCharsets.UTF_8);

		BaseWebViewActivity screen = AppHost.startApp();
		assertEquals(screen.getString(R.string.titleChooseLanguage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Index 1 is English, following the order of supportedLanguages above.
		spinner(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setSelection(1);
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);

		assertEquals("en", FrameworkAppConfig.getSelectedLanguage(app));
		assertEquals("config_en.json", FrameworkAppConfig.getConfigJsonName(app));
		BaseWebViewActivity restarted = AppHost.nextScreen();
		// The home URL is built from the link in config_en.json, which proves the restart read the
		// English config rather than config.json.
		String englishStart = "file://" + FrameworkAppConfig.getWWWDirFile(app, "en/index.html");
		assertEquals(englishStart, restarted.getHomeUrl());
		assertFalse(restarted.getIntent().hasExtra(BaseWebViewActivity.ARGUMENT_PROMPT_CHOOSE_LANGUAGE_SETTINGS));
		assertEquals("en", restarted.getResources().getConfiguration().locale.getLanguage());
		// the menu item offers the choice again, with the stored language selected
		AppHost.select(restarted, restarted.getString(R.string.titleChooseLanguage));
		// The stored code "en" is shown as its display name, English, in the preselected spinner
		// entry.
		assertEquals("English", spinner(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getSelectedItem());
		AppHost.tap(DialogInterface.BUTTON_POSITIVE);

		// On a fresh start the stored choice suppresses the prompt extra, and the English home
		// page is kept.
		BaseWebViewActivity nextStart = AppHost.startApp();
		assertEquals(englishStart, nextStart.getHomeUrl());
		assertFalse(nextStart.getIntent().hasExtra(BaseWebViewActivity.ARGUMENT_PROMPT_CHOOSE_LANGUAGE_SETTINGS));
	}
}
