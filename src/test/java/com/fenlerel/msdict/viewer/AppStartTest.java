package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fenlerel.msdict.viewer.FeatureFixture.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryCore;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

import dictserver.DictionaryBuilder;
import dictserver.DictionaryServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the start issue, from the launcher and MainActivity as the app joins them, over
 * dictionaries made by the builder and served on loopback by the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context;
	DictionaryServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		reset(Registration.class, "instance");
		reset(LicenseManager.class, "instance");
		reset(RecentHistory.class, "instance");
		// the results list's adapter and the contents are kept process-wide: a fresh process starts afresh
		ReflectionHelpers.setStaticField(SearchResultsView.class, "resultsAdapter", new SearchResultsAdapter());
		TocFragment.allIndexesLoaded = false;
		File served = tmp.newFolder("served");
		new DictionaryBuilder("English-Spanish", "UTF-8", "en").addEntry("bank", "<p>banco</p>")
				.addEntry("cat", "<p>gato</p>").addEntry("dog", "<p>perro</p>")
				.addEntry("house", "<p>casa</p>").write(new File(served, "en-es.pdb"));
		new DictionaryBuilder("Spanish-English", "UTF-8", "es").addEntry("gato", "<p>cat</p>")
				.write(new File(served, "es-en.pdb"));
		server = new DictionaryServer(served);
		System.setProperty(DictionaryCore.SERVER_PROPERTY + "dicts.example", server.getAddress());
		// last: the manager is made by this test, not by a late call of an earlier one
		reset(DictionaryManager.class, "instance");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		System.clearProperty(DictionaryCore.SERVER_PROPERTY + "dicts.example");
		// the contents list is kept process-wide too: leave it to be loaded afresh
		TocFragment.allIndexesLoaded = false;
	}

	static void reset(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	MainActivity start(Intent intent) throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		final DictionaryManager dm = DictionaryManager.getInstance(context);
		await(() -> dm.isReady());
		return controller.get();
	}

	Fragment details(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
	}

	/** The licence agreement of the launcher: decline leaves, accept is kept and opens the main screen. */
	@Test
	public void licenceAgreementOnFirstStart() {
		EulaActivity declined = Robolectric.buildActivity(EulaActivity.class).setup().get();
		Button accept = declined.findViewById(R.id.buttonAccept);
		assertFalse(accept.isEnabled());
		declined.onBackPressed();
		assertTrue(declined.isFinishing());
		assertEquals(null, shadowOf(declined).getNextStartedActivity());

		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
		((CheckBox) eula.findViewById(R.id.checkAccept)).performClick();
		eula.findViewById(R.id.buttonAccept).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
		assertTrue(eula.isFinishing());

		// accepted once: the next start goes straight on
		EulaActivity again = Robolectric.buildActivity(EulaActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** The home screen over the opened dictionary: word of the day, recent words, the unpaid user's upsell card. */
	@Test
	public void homeScreenOverTheDictionary() throws Exception {
		RecentHistory history = RecentHistory.load(context);
		history.add("http://dicts.example/cgi-bin/pdb?file=en-es.pdb?article&open&idx=1", "cat");
		history.save(context);

		final MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		assertTrue(details(activity) instanceof HomeFragment);
		final TextView wotd = activity.findViewById(R.id.textWotdTitle);
		await(() -> wotd.getText().length() > 0);
		assertTrue(wotd.getText().toString().matches("bank|cat|dog|house"));

		LinearLayout recent = activity.findViewById(R.id.linearRecentWords);
		assertEquals("cat", ((TextView) recent.getChildAt(0)).getText().toString());

		View premium = activity.findViewById(R.id.cardPremium);
		assertEquals(View.VISIBLE, premium.getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.textPremiumTitle)).getText().length() > 0);
	}

	/** The storage permission: refused, the rationale shows; granted, the dictionaries load. */
	@Test
	public void storagePermissionPrompt() throws Exception {
		// the prompt is only asked below Android 10; the framework stays at SDK 35
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		assertFalse(DictionaryManager.getInstance(context).isLoaded());

		Thread.sleep(650);
		activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.permission_external_storage_rationale),
				shadowOf(rationale).getMessage().toString());

		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		final DictionaryManager dm = DictionaryManager.getInstance(context);
		await(() -> dm.isReady());
	}

	/** Each drawer item opens its screen; go premium opens the purchase flow of an unpaid user. */
	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		ListView drawer = activity.findViewById(R.id.left_drawer);
		Object[][] screens = {
				{101, SearchResultsFragment.class}, {102, TocFragment.class}, {202, FavoritesFragment.class},
				{201, HistoryFragment.class}, {301, WordOfDayFragment.class}, {501, SettingsFragment.class},
				{503, AboutDictionaryFragment.class}, {100, HomeFragment.class}};
		for (Object[] screen : screens) {
			click(drawer, (Integer) screen[0]);
			assertEquals(screen[1], details(activity).getClass());
		}

		click(drawer, 502);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());

		click(drawer, 104);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(
				com.fenlerel.buy.PurchaseUtils.getBuyScreenTag(activity)));
	}

	static void click(ListView drawer, int id) {
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (drawer.getAdapter().getItemId(i) == id) {
				drawer.performItemClick(null, i, id);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no drawer item " + id);
	}

	/** The intents MainActivity handles land on their screens. */
	@Test
	public void intentsLandOnTheirScreens() throws Exception {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "ca"));
		assertTrue(details(activity) instanceof SearchResultsFragment);
		assertEquals("ca", activity.getSearchView().getQuery().toString());

		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?article&open&idx=1")));
		assertTrue(details(activity) instanceof ArticleFragment2);

		activity.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.WOTD"));
		assertTrue(details(activity) instanceof WordOfDayFragment);

		activity.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.TTT"));
		assertTrue(details(activity) instanceof TTTSettingsFragment);

		activity.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.BUY"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(
				com.fenlerel.buy.PurchaseUtils.getBuyScreenTag(activity)));
	}

	/** With two dictionaries the language bar switches to the other one. */
	@Test
	public void languageBarSwitchesDictionary() throws Exception {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		DictionaryInfo[] dicts = DictionaryManager.getInstance(context).getDictionaries();
		assertEquals(2, dicts.length);
		activity.updateLanguageBar();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLanguageBar).getVisibility());
		int before = activity.currentLanguageIndex();
		activity.findViewById(R.id.buttonSwitchlanguage).performClick();
		assertEquals(dicts[1 - before].getId(),
				PreferenceManager.getDefaultSharedPreferences(context).getString("LastOpenDict", null));
	}

	/** The text the window shows, as the start command writes it. */
	static String shown(MainActivity activity) {
		StringBuilder text = new StringBuilder();
		AppLauncher.collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	/** Types into the search field and lets the start's idle run until the results settle. */
	String search(MainActivity activity, String query, String match) throws InterruptedException {
		activity.getSearchView().setQuery(query, false);
		AppLauncher.idleUntil(() -> shown(activity).contains(match)
				&& !shown(activity).contains(context.getString(R.string.label_searching)));
		return shown(activity);
	}

	/** The start's idle lets the search's delayed batches run: a typed prefix lists its matches. */
	@Test
	public void startIdleListsATypedPrefixsMatches() throws Exception {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		String text = search(activity, "ho", "house");
		assertTrue(text, text.contains("house") && !text.contains(context.getString(R.string.label_searching)));
	}

	/**
	 * The start serves each dictionary of the app's list, so Contents loads them
	 * all; a search, Word of the day, Settings and About then work, and the language bar's switch
	 * opens Spanish-English and finds its words.
	 */
	@Test
	public void startServesEveryListedDictionary() throws Exception {
		server.stop();
		server = AppLauncher.serve(tmp.newFolder("start"));
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		ListView drawer = activity.findViewById(R.id.left_drawer);
		click(drawer, 102);
		AppLauncher.idleUntil(() -> TocFragment.allIndexesLoaded);
		click(drawer, 101);
		assertTrue(search(activity, "ri", "river").contains("river"));
		click(drawer, 301);
		assertTrue(shown(activity), shown(activity).matches("(?s).*\\n(bank|cat|dog|house|home|river)\\n.*"));
		click(drawer, 501);
		assertEquals(SettingsFragment.class, details(activity).getClass());
		click(drawer, 503);
		assertTrue(((AboutDictionaryFragment) details(activity)).aboutView.getText().contains("English-Spanish"));
		click(drawer, 101);
		activity.findViewById(R.id.buttonSwitchlanguage).performClick();
		AppLauncher.idleUntil(() -> DictionaryManager.getInstance(context).isReady());
		assertEquals("Spanish-English", DictionaryManager.getInstance(context).getDictionaryName());
		assertTrue(search(activity, "pe", "perro").contains("perro"));
	}

	/** About shows the title, the info text and the registration line of built dictionaries, with and without @section/@info. */
	@Test
	public void aboutShowsTitleInfoAndRegistration() throws Exception {
		// both downloaded, so the page has its registration line
		DictionaryManager dm = DictionaryManager.getInstance(context);
		new DictionaryBuilder("English-Spanish", "UTF-8", "en").addEntry("cat", "<p>gato</p>")
				.addSection("Grammar", "<p>nouns</p>").setInfo("<p>A small dictionary</p>")
				.write(new File(dm.getCachePath(), dm.getDictionaries()[0].getPath()));
		Files.copy(new File(tmp.getRoot(), "served/es-en.pdb").toPath(), new File(dm.getCachePath(), dm.getDictionaries()[1].getPath()).toPath());
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		ListView drawer = activity.findViewById(R.id.left_drawer);
		for (String[] about : new String[][] {{"English-Spanish", "A small dictionary"}, {"Spanish-English", "Spanish-English"}}) {
			click(drawer, 503);
			AboutDictionaryFragment page = (AboutDictionaryFragment) details(activity);
			assertEquals(Arrays.asList(about[0], page.getRegistrationStatusText(), about[1]),
					Arrays.asList(page.aboutView.getText().trim().split("\\s*\n\\s*")));
			click(drawer, 101);
			activity.findViewById(R.id.buttonSwitchlanguage).performClick();
			await(() -> DictionaryManager.getInstance(context).isReady());
		}
	}

	/** The language switch tapped before any search; the first search then lists the other dictionary's words. */
	@Test
	public void searchRightAfterTheSwitchListsItsWords() throws Exception {
		server.stop();
		server = AppLauncher.serve(tmp.newFolder("start"));
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		click(activity.findViewById(R.id.left_drawer), 101);
		activity.findViewById(R.id.buttonSwitchlanguage).performClick();
		AppLauncher.idleUntil(() -> DictionaryManager.getInstance(context).isReady());
		assertTrue(search(activity, "ga", "gato").contains("gato"));
	}
}
