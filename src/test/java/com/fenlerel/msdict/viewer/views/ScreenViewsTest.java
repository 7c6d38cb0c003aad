/*
 * Exercises custom views and preferences used by screens. Each is built either through its
 * attribute-set constructor or by inflating a layout or preference XML, then driven by clicks,
 * keys or text changes. The main looper is idled wherever the result depends on posted work.
 * openDialog is shared with DictChoicePreferenceTest: it hosts Settings, which loads whichever
 * preference XML its arguments name, then clicks one preference to open its dialog.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.ThemeActivity;
import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom views and preferences that screens use, inflated from the app's layouts and
 * preference screens (or made as inflation makes them, where no layout names them yet), each
 * doing its own job.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenViewsTest {
	/**
	 * JUnit creates a new instance per test method, so each test has its own activity.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void toggleButtonSplitsItsLabelAndSwitchesHalves() {
		// The theme is set before any view is built, so themed attributes resolve at construction.
		activity.setTheme(R.style.Theme_MSDict);
		// textOn and textOff are equal, so the label is the same in both states. After measuring
		// at most 400 px, the shown text breaks at its last space with the platform line
		// separator, while the content description keeps the one-line label.
		ToggleButtonWithTooltip button = new ToggleButtonWithTooltip(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textOn, "Add to list")
				.addAttribute(android.R.attr.textOff, "Add to list")
				.addAttribute(android.R.attr.minWidth, "10px").build());
		activity.setContentView(button);
		button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		assertEquals("Add to" + System.lineSeparator() + "list", button.getText().toString());
		assertEquals("Add to list", button.getContentDescription());

		// a label from the layout makes two halves: down moves to the lower one, once
		ToggleButtonWithTooltip go = new ToggleButtonWithTooltip(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textOff, "Go").build());
		activity.setContentView(go);
		go.requestFocus();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		// The first DPAD_DOWN is consumed; the second returns false, so the key is left unhandled.
		assertTrue(go.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down));
		assertFalse(go.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down));
	}

	@Test
	public void hiderButtonCollapsesAndExpandsAppBar() {
		activity.setTheme(R.style.Theme_MSDict);
		CoordinatorShowHideLayout layout = new CoordinatorShowHideLayout(activity, null);
		AppBarLayout bar = new AppBarLayout(activity);
		View content = new View(activity);
		// The content is 100 px high and flagged to scroll, so collapsing moves the bar's top to
		// -100.
		content.setMinimumHeight(100);
		bar.addView(content, new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		((AppBarLayout.LayoutParams) content.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
		layout.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(layout);
		CheckBox hider = new CheckBox(activity);
		// The hider starts checked with the bar shown. The first click must collapse the bar to
		// -100 and the second must bring it back to 0.
		hider.setChecked(true);
		layout.setHiderButton(hider);

		hider.performClick();
		// Idling runs the posted work before the bar's top is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-100, bar.getTop());
		hider.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, bar.getTop());
	}

	@Test
	public void nestedScrollLinearLayoutPassesScrollsToItsParent() {
		NestedScrollView parent = new NestedScrollView(activity);
		NestedScrollLinearLayout child = new NestedScrollLinearLayout(activity, null);
		child.setOrientation(NestedScrollLinearLayout.VERTICAL);
		View tall = new View(activity);
		// The content is 1000 px tall inside a 200 px parent, which gives the parent room to
		// scroll 30 px.
		child.addView(tall, new ViewGroup.LayoutParams(100, 1000));
		parent.addView(child);
		activity.setContentView(parent, new ViewGroup.LayoutParams(100, 200));
		// Idling lets layout run, so the parent knows its scroll range before the nested scroll
		// starts.
		shadowOf(Looper.getMainLooper()).idle();

		child.setNestedScrollingEnabled(true);
		assertTrue(child.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL));
		int[] offset = new int[2];
		// All 30 px are offered as unconsumed to the parent, which scrolls by 30. The child then
		// moves up 30 in the window, so offset becomes {0, -30}.
		assertTrue(child.dispatchNestedScroll(0, 0, 0, 30, offset));
		assertEquals(30, parent.getScrollY());
		assertArrayEquals(new int[] {0, -30}, offset);
		child.stopNestedScroll();
		assertFalse(child.hasNestedScrollingParent());
	}

	@Test
	public void searchFieldReportsEachNewQuery() {
		activity.setTheme(R.style.Theme_MSDict);
		SearchView search = new SearchView(activity, null);
		activity.setContentView(search);
		List<String> queries = new ArrayList<>();
		search.setOnQueryTextListener(text -> queries.add(text));
		EditText field = search.findViewById(R.id.search_src_text);
		// "cat" is set twice, but the expected list holds it once, so an unchanged query is not
		// reported again.
		field.setText("ca");
		field.setText("cat");
		field.setText("cat");
		// The close button clears the field, which reports an empty query; idling lets posted work
		// finish first.
		search.findViewById(R.id.search_close_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ca, cat, ]", queries.toString());
		assertEquals("", search.getQuery().toString());
	}

	@Test
	public void preferencesTakeTheirColoursFromTheTheme() {
		activity.setTheme(R.style.Theme_MSDict);
		// The colours are read after the theme is set, as the rows read them.
		int title = activity.getResources().getColor(R.color.color_text_preference_title);
		int summary = activity.getResources().getColor(R.color.color_text_preference_summary);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Size")
				.addAttribute(android.R.attr.summary, "Normal").build();
		// Both classes get the same title and summary, and each row is built with no recycled
		// view.
		for (Preference preference : new Preference[] {new MSPreference(activity, attrs), new MSListPreference(activity, attrs)}) {
			View row = preference.getView(null, new LinearLayout(activity));
			assertEquals(title, ((TextView) row.findViewById(android.R.id.title)).getCurrentTextColor());
			assertEquals(summary, ((TextView) row.findViewById(android.R.id.summary)).getCurrentTextColor());
			// Once disabled, the title takes ThemeActivity.getTextColor instead of the preference
			// title colour.
			preference.setEnabled(false);
			row = preference.getView(null, new LinearLayout(activity));
			assertEquals(ThemeActivity.getTextColor(activity), ((TextView) row.findViewById(android.R.id.title)).getCurrentTextColor());
		}
	}

	/**
	 * Kept public and static with the default constructor so the fragment manager can create it;
	 * the XML id is passed in the "xml" argument.
	 */
	public static class Settings extends PreferenceFragment {
		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			// getArguments() must be non-null, so setArguments has to come before the fragment is
			// added.
			addPreferencesFromResource(getArguments().getInt("xml"));
		}
	}

	// Shows a preference screen and opens the dialog of its preference at the given position.
	static Dialog openDialog(Activity activity, int xml, int position) {
		activity.setTheme(R.style.Theme_MSDict);
		Settings settings = new Settings();
		Bundle arguments = new Bundle();
		arguments.putInt("xml", xml);
		settings.setArguments(arguments);
		// commitNow runs the transaction at once, so onCreate has loaded the screen before the
		// next line reads it.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
		// position serves both as the list row clicked and as the index read back. The two agree
		// only where rows map one-to-one to top-level preferences.
		settings.getPreferenceScreen().onItemClick(null, null, position, 0);
		// The cast requires the preference at that position to be a DialogPreference.
		return ((DialogPreference) settings.getPreferenceScreen().getPreference(position)).getDialog();
	}

	@Test
	public void choosingThemeStoresIt() {
		AlertDialog dialog = (AlertDialog) openDialog(activity, R.xml.settings, 0);
		ListView rows = dialog.getListView();
		// The theme list has six rows, and row 3 must store "blue-light".
		assertEquals(6, rows.getAdapter().getCount());
		rows.getAdapter().getView(3, null, rows).performClick();
		assertEquals("blue-light", PreferenceManager.getDefaultSharedPreferences(activity).getString("theme", null));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void searchResultsPickTheModeOfTheQuery() {
		activity.setTheme(R.style.Theme_MSDict);
		SearchResultsView results = (SearchResultsView) LayoutInflater.from(activity).inflate(R.layout.search_results_fragment, null);
		// setActivity comes before initView, in the order the screen uses them.
		results.setActivity(activity);
		results.initView(activity);
		results.setQuery("ca*");
		// A query ending in * sets filter mode 3, and an empty query resets it to -1.
		assertEquals(3, results.getAdapter().getFilterMode());
		results.setQuery("");
		assertEquals(-1, results.getAdapter().getFilterMode());
	}
}
