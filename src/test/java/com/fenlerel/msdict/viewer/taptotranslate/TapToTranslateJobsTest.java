package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.AppLauncher;
import com.fenlerel.msdict.viewer.ArticleFragment2;
import com.fenlerel.msdict.viewer.BaseFragment;
import com.fenlerel.msdict.viewer.FeatureFixture;
import com.fenlerel.msdict.viewer.LookupHelpFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Tap-to-translate on this app, and owned by another app of the family. */
@RunWith(RobolectricTestRunner.class)
public class TapToTranslateJobsTest {
	static final String STOP = "com.fenlerel.msdict.intent.action.TTT_STOP";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FeatureFixture f;

	@Before
	public void setUp() throws Exception {
		f = new FeatureFixture(tmp);
	}

	@After
	public void tearDown() throws Exception {
		f.close();
	}

	void copy(String text) {
		f.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", text));
	}

	@Test
	public void copiedWordShowsTheCircleThatOpensItsArticleAndStopTurnsItOff() throws Exception {
		f.install(0);
		MSDictApp.updateTapToTranslate(f.app);
		Intent start = shadowOf(f.app).getNextStartedService();
		assertEquals(TTTService.class.getName(), start.getComponent().getClassName());
		ServiceController<TTTService> service = Robolectric.buildService(TTTService.class, start).create().startCommand(0, 1);
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(f.app.getString(R.string.tap_translate_is_on), shadowOf(n).getContentTitle());
		assertEquals(2, n.actions.length);

		copy("  cat ");
		Intent circle = shadowOf(f.app).getNextStartedActivity();
		assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
		assertEquals("cat", circle.getStringExtra("ttt-text"));

		ActivityController<TTTCircleActivity> activity = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup();
		activity.get().findViewById(R.id.imageCircleIcon).performClick();
		Intent lookup = shadowOf(activity.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());
		assertEquals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", lookup.getAction());
		assertTrue(lookup.getDataString().startsWith(f.list[0].getPath() + "?"));
		assertTrue(activity.get().isFinishing());

		service.withIntent(new Intent(STOP)).startCommand(0, 2);
		assertFalse(TapToTranslatePrefs.getInstance().isEnabled());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	/** Clicks a preference of a settings screen as its list row is tapped. */
	static void click(BaseFragment screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	ActivityController<MainActivity> startMain(Intent intent) throws Exception {
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
		FeatureFixture.await(() -> f.dm.isReady());
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static LookupHelpFragment help(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (LookupHelpFragment) activity.getSupportFragmentManager().findFragmentByTag(LookupHelpFragment.TAG);
	}

	/** The settings change what the service does; the lookup help's buttons. */
	@Test
	public void settingsAndLookupHelp() throws Exception {
		f.install(0);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")).setup();
		FeatureFixture.await(() -> f.dm.isReady());
		shadowOf(Looper.getMainLooper()).idle();
		TTTSettingsFragment settings = (TTTSettingsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane);
		click(settings, "ttt_prompt_type");
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		String immediate = f.app.getString(R.string.settings_ttt_prompt_immediate);
		int item = Arrays.asList(f.app.getResources().getStringArray(R.array.ttt_type_entry_values)).indexOf(immediate);
		shadowOf(prompt).clickOnItem(item);
		// the preference posts the dismiss to the dialog's decor view, which is never attached here
		prompt.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(immediate, TapToTranslatePrefs.getInstance().getEntryValue());

		// the app in the background: a copied word is looked up at once
		main.pause();
		ServiceController<TTTService> service = Robolectric.buildService(TTTService.class).create();
		copy("dog");
		Intent lookup = shadowOf(f.app).getNextStartedActivity();
		assertEquals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", lookup.getAction());
		assertTrue(lookup.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false));

		// That lookup shows the help first, with its buttons; continue opens the word
		ActivityController<MainActivity> lookups = startMain(lookup);
		MainActivity activity = lookups.get();
		LookupHelpFragment help = help(activity);
		assertEquals(View.VISIBLE, help.getView().findViewById(R.id.linearButtons).getVisibility());
		help.getView().findViewById(R.id.buttonContinue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(help.isAdded());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof ArticleFragment2);

		// the next lookup opens its article without the help
		lookups.pause();
		Thread.sleep(1000); // the service drops a copy within a second of the last (by the wall clock)
		copy("cat");
		lookups.newIntent(shadowOf(f.app).getNextStartedActivity()).resume();
		assertNull(help(activity));
		FeatureFixture.await(() -> "cat".equals(activity.getWordTitle().getText().toString()));

		// shown again, it offers the settings link; configured to, its disable button turns the feature off
		activity.showLookupHelp("dog", "search");
		help(activity).getView().findViewById(R.id.textSettings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof TTTSettingsFragment);

		FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("lookup_help_show_disable", "always"));
		activity.showLookupHelp("dog", "search");
		help(activity).getView().findViewById(R.id.buttonDisable).performClick();
		assertFalse(TapToTranslatePrefs.getInstance().isEnabled());
	}

	/**
	 * Over served dictionaries the look-up's probe reopens a dictionary while
	 * the app comes to the front; the first copied word still shows the help, and Continue
	 * searches for it.
	 */
	@Test
	public void firstLookupOverServedDictionariesShowsTheHelp() throws Exception {
		ActivityController<MainActivity> main = startMain(new Intent(Intent.ACTION_MAIN));
		main.pause();
		Robolectric.buildService(TTTService.class).create();
		main.newIntent(tapTheCircle("orchard")).resume();
		FeatureFixture.await(() -> help(main.get()) != null);
		help(main.get()).getView().findViewById(R.id.buttonContinue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("orchard", main.get().getSearchView().getQuery().toString());
	}

	/** Copies the word, taps the circle that comes up and gives the look-up's intent. */
	Intent tapTheCircle(String word) {
		copy(word);
		TTTCircleActivity circle = Robolectric.buildActivity(TTTCircleActivity.class, shadowOf(f.app).getNextStartedActivity()).setup().get();
		circle.findViewById(R.id.imageCircleIcon).performClick();
		return shadowOf(circle).getNextStartedActivity();
	}

	/** The text the details pane shows. */
	public static String shown(MainActivity activity) {
		StringBuilder text = new StringBuilder();
		AppLauncher.collect(activity.findViewById(R.id.details_pane), text);
		return text.toString();
	}

	/**
	 * The look-up's probe of the other dictionary leaves the user's choice. A
	 * copied English word is listed in English-Spanish, which stays chosen; a Spanish word the
	 * probe finds opens its Spanish-English article.
	 */
	@Test
	public void lookupsKeepTheChosenDictionary() throws Exception {
		f.install(1);
		PreferenceManager.getDefaultSharedPreferences(f.app).edit().putBoolean("lookup-help-shown", true).commit();
		ActivityController<MainActivity> main = startMain(new Intent(Intent.ACTION_MAIN));
		main.pause();
		Robolectric.buildService(TTTService.class).create();
		main.newIntent(tapTheCircle("dog")).resume();
		AppLauncher.idleUntil(() -> shown(main.get()).contains("dog"));
		assertEquals(f.app.getString(R.string.label_matches) + "\ndog\n", shown(main.get()));
		assertEquals(0, main.get().currentLanguageIndex());
		assertEquals(f.list[0].getPath(), MSDictApp.getDictionaryId(f.app));

		main.pause();
		Thread.sleep(1000); // the service drops a copy within a second of the last (by the wall clock)
		main.newIntent(tapTheCircle("gato")).resume();
		FeatureFixture.await(() -> "gato".equals(main.get().getWordTitle().getText().toString()));
		assertEquals(f.list[0].getPath(), MSDictApp.getDictionaryId(f.app));
	}

	@Test
	public void anotherAppOwnsItThisOneAnswersAndStaysOff() throws Exception {
		String own = f.app.getPackageName();
		String other = "com.fenlerel.msdict.other";
		TapToTranslatePrefs.initialize(f.app);
		TapToTranslatePrefs.getInstance().setTargetPackage(other, true, f.app);

		// the other app asks this one's provider (Android 8 on) and its receiver (before)
		f.app.getContentResolver().query(Uri.parse("content://" + own + ".TTTProvider"),
				new String[] {own, other, "", "", "", other}, "com.fenlerel.msdict.intent.action.ttt.query", null, null);
		f.app.sendBroadcast(new Intent("com.fenlerel.msdict.intent.action.ttt.query")
				.putExtra("package-target", own).putExtra("package-query", other));
		shadowOf(Looper.getMainLooper()).idle();
		int responses = 0;
		for (Intent i : shadowOf(f.app).getBroadcastIntents())
			if ("com.fenlerel.msdict.intent.action.ttt.response".equals(i.getAction())) {
				assertEquals(other, i.getStringExtra("package-query"));
				responses++;
			}
		assertEquals(2, responses);

		MSDictApp.updateTapToTranslate(f.app);
		assertNull(shadowOf(f.app).getNextStartedService());
		// restarted by the system, the service stops itself at the first copy and prompts nothing
		ServiceController<TTTService> service = Robolectric.buildService(TTTService.class).create().startCommand(0, 1);
		copy("cat");
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(f.app).getNextStartedActivity());
	}
}
