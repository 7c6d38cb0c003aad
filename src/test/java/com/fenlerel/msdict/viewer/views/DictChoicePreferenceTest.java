/*
 * Checks that the dialog preference at position 1 of the clipboard settings screen lists the apps
 * answering the tap-to-translate query intent and saves the chosen one. A ResolveInfo for the
 * query action is registered in Robolectric's package manager before
 * TapToTranslatePrefs.initialize and before the dialog opens. Each row's label is then read, and
 * the last row must be the "more dictionaries" text. Clicking the "Example" row must store its
 * package under ttt_dict_package in the default shared preferences and close the dialog.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The tap-to-translate dictionary preference of the clipboard settings screen: it lists
 * the installed receiver apps and stores the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class DictChoicePreferenceTest {
	/**
	 * JUnit creates a new test instance per test method, so each test gets a freshly set-up
	 * activity.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void choosingTranslationDictionaryStoresItsPackage() {
		// The label comes from nonLocalizedLabel, so no string resource is needed. The packageName
		// is the value expected in the preferences afterwards.
		ResolveInfo dictionary = new ResolveInfo();
		dictionary.activityInfo = new ActivityInfo();
		dictionary.activityInfo.packageName = "org.example.dict";
		dictionary.nonLocalizedLabel = "Example";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.fenlerel.msdict.intent.action.ttt.query"), dictionary);
		TapToTranslatePrefs.initialize(activity);

		// The shared helper themes the activity, adds the screen fragment, clicks position 1 and
		// returns that preference's dialog.
		AlertDialog dialog = (AlertDialog) ScreenViewsTest.openDialog(activity, R.xml.settings_clipboard, 1);
		ListView rows = dialog.getListView();
		// a row per receiver (this app's own among them), then "more dictionaries"
		List<String> names = new ArrayList<>();
		// Each row is built through getView with no recycled view, and its label is read from
		// textDictName.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textDictName)).getText().toString());
		assertEquals(activity.getString(R.string.btn_more_dicts), names.get(names.size() - 1));
		// The click goes to the row view itself, chosen by its label's index in names.
		rows.getAdapter().getView(names.indexOf("Example"), null, rows).performClick();
		assertEquals("org.example.dict", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("ttt_dict_package", null));
		assertFalse(dialog.isShowing());
	}
}
