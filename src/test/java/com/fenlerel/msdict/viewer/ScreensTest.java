package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryCore;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;

import dictserver.DictionaryBuilder;
import dictserver.DictionaryServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's work (search, articles, links, history, contents, word of the day...), from
 * MainActivity as the app joins them, over a dictionary made by the builder and served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context;
	DictionaryServer server;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// the process-wide singletons, the history and bookmark trees among them, start afresh
		for (Class<?> c : new Class<?>[] {DictionaryManager.class, Registration.class, LicenseManager.class,
				RecentHistory.class, Bookmarks.class}) {
			Field f = c.getDeclaredField(c == Bookmarks.class ? "root" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		File served = tmp.newFolder("served");
		DictionaryBuilder builder = new DictionaryBuilder("English-Spanish", "UTF-8", "en")
				.addEntry("bank", "<p><a href=\"?data&amp;open&amp;idx=0\">listen</a> banco <a href=\"#more\">more</a> <a href=\"?article&amp;open&amp;idx=3\">dog</a>"
						+ " <a href=\"?article&amp;open&amp;txt=cat\">cat</a></p><p><a name=\"more\">orilla</a></p>")
				.addEntry("cat", "<p>gato</p>").addEntry("cart", "<p>carro</p>").addEntry("dog", "<p>perro, as in house dog</p>")
				.addEntry("house", "<table><tr><td>la casa</td><td>the house</td></tr></table>")
				.addSection("Grammar/Verbs", "<p>verbs take tenses</p>").addSection("Grammar/Nouns", "<p>nouns take plurals</p>");
		builder.addBlob("bank.opus", new byte[300]);
		builder.write(new File(served, "en-es.pdb"));
		server = new DictionaryServer(served);
		System.setProperty(DictionaryCore.SERVER_PROPERTY + "dicts.example", server.getAddress());
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		final DictionaryManager dm = DictionaryManager.getInstance(context);
		await(() -> dm.isReady());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		System.clearProperty(DictionaryCore.SERVER_PROPERTY + "dicts.example");
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(2);
		}
	}

	Fragment details() {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
	}

	/** The rows of the results list: the headwords, "-" for the no-match row, "..." while searching. */
	static List<String> rows(SearchResultsAdapter adapter, Context context) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			int type = adapter.getItemViewType(i);
			if (type == 0) {
				TextView text = adapter.getView(i, null, new FrameLayout(context)).findViewById(R.id.text);
				rows.add(text.getText().toString());
			} else if (type == 5 || type == 1)
				rows.add(type == 5 ? "-" : "...");
		}
		return rows;
	}

	/** Types into the search field and waits for the results to settle. */
	List<String> type(String text) throws InterruptedException {
		activity.getSearchView().setQuery(text, false);
		final SearchResultsAdapter adapter = (SearchResultsAdapter) ((SearchResultsFragment) details()).getResultsAdapter();
		await(() -> adapter.getStatus() == -1 && !rows(adapter, context).contains("..."));
		return rows(adapter, context);
	}

	/** Typed text lists the matching headwords; wildcards; no match; empty text. */
	@Test
	public void typingListsMatchingHeadwords() throws Exception {
		List<String> rows = type("ca");
		assertEquals(rows.toString(), "[cart, cat]", rows.toString());
		assertEquals("[cat]", type("c?t").toString());
		assertEquals("[-]", type("zz").toString());
		// no text: the whole headword list again, unfiltered
		assertEquals("[bank, cart, cat, dog, house]", type("").toString());
		SearchResultsAdapter.filteringEnabled = true; // with ads, the fifth row of the results is one
		try {
			assertEquals("[bank, cart, cat, dog, house]", type("?*").toString());
		} finally {
			SearchResultsAdapter.filteringEnabled = false;
		}
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The page the pager shows, once its article has loaded. */
	ArticleFragment page() throws InterruptedException {
		await(() -> details() instanceof ArticleFragment2 && ((ArticleFragment2) details()).getCurrentPage() != null
				&& !android.text.TextUtils.isEmpty(((ArticleFragment2) details()).getCurrentPage().getCurrentWord()));
		return ((ArticleFragment2) details()).getCurrentPage();
	}

	String shown() throws InterruptedException {
		return page().getCurrentWord();
	}

	void open(int index) throws InterruptedException {
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?article&open&idx=" + index)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void drawer(int id) {
		AppStartTest.click((ListView) activity.findViewById(R.id.left_drawer), id);
	}

	/** A result opens its article in the pager, which swipes to the next and previous results. */
	@Test
	public void openArticleFromResultsAndSwipe() throws Exception {
		type("ca");
		SearchResultsAdapter adapter = (SearchResultsAdapter) ((SearchResultsFragment) details()).getResultsAdapter();
		ListView list = find(details().getView(), ListView.class);
		int row = 0;
		while (adapter.getItemViewType(row) != 0)
			row++;
		list.performItemClick(null, row, row);
		assertEquals("cart", shown());
		ViewPager pager = details().getView().findViewById(R.id.pagerArticle);
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		assertEquals("cat", shown());
		pager.setCurrentItem(pager.getCurrentItem() - 1, false);
		assertEquals("cart", shown());
	}

	/** Links to an anchor, an entry by index and another headword; back through the history. */
	@Test
	public void followLinksAndGoBack() throws Exception {
		open(0);
		ArticleFragment bank = page();
		assertEquals("bank", bank.getCurrentWord());
		bank.articleView.notifyLink("#more", null); // an anchor scrolls within the page
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("bank", shown());
		bank.articleView.notifyLink("?article&open&idx=3", null);
		assertEquals("dog", shown());
		activity.onBackPressed();
		assertEquals("bank", shown());
		page().articleView.notifyLink("?article&open&txt=cat", null);
		assertEquals("cat", shown());
		activity.onBackPressed();
		assertEquals("bank", shown());
		// a link that no installed app opens leaves the article shown
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		page().articleView.notifyLink("nosuchapp://x", null);
		assertEquals("bank", shown());
	}

	/** An article restored after the screen turns keeps its place in the history. */
	@Test
	public void articleRestoredAfterTurningKeepsItsHistory() throws Exception {
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		open(0);
		assertEquals("bank", shown());
		activity = controller.recreate().get();
		assertEquals("bank", shown());
		assertFalse(page().canGoBack());
	}

	/** Opened words newest first; swipe a row away with undo; clear all after confirming. */
	@Test
	@SuppressWarnings("unchecked")
	public void historyListsDeletesAndClears() throws Exception {
		open(2);
		assertEquals("cat", shown());
		open(3);
		assertEquals("dog", shown());
		drawer(201);
		HistoryFragment history = (HistoryFragment) details();
		RecyclerView list = history.getView().findViewById(R.id.recycler_view);
		assertEquals(RecentHistory.load(context).size() + " saved", "[dog, cat]", titles(list).toString());

		Object rows = list.getAdapter();
		java.lang.reflect.Method swipe = rows.getClass().getMethod("scheduleRemoval", int.class);
		swipe.setAccessible(true);
		swipe.invoke(rows, 0);
		assertEquals("[undo, cat]", titles(list).toString());
		RecyclerView.ViewHolder undo = list.getAdapter().onCreateViewHolder(list, 0);
		((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(undo, 0);
		undo.itemView.findViewById(R.id.buttonUndo).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("[dog, cat]", titles(list).toString());
		swipe.invoke(rows, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("[cat]", titles(list).toString());

		history.onOptionsItemSelected(new RoboMenuItem(R.id.clear_history));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, RecentHistory.load(context).size());
	}

	/** The rows of the history list as its adapter binds them (the words; "undo" for a row pending removal). */
	@SuppressWarnings("unchecked")
	static List<String> titles(RecyclerView list) {
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
			adapter.onBindViewHolder(holder, i);
			titles.add(holder.itemView.findViewById(R.id.buttonUndo).getVisibility() == View.VISIBLE ? "undo"
					: ((TextView) holder.itemView.findViewById(R.id.textWordTitle)).getText().toString().replace(" (English-Spanish)", ""));
		}
		return titles;
	}

	/** The contents list; a node opens its nested sections, a leaf its article. */
	@Test
	@Config(shadows = ShadowResourceBitmaps.class)
	public void contentsOpenALeafsArticle() throws Exception {
		drawer(102);
		assertEquals("[Grammar >]", clickContents(null).toString());
		clickContents("Grammar >");
		assertEquals("[Verbs, Nouns]", clickContents("Nouns").toString());
		assertEquals("Nouns", shown());
		assertTrue(page().articleView.getText(), page().articleView.getText().contains("nouns take plurals"));
	}

	/** The rows of the shown contents list (" >" marks a node with sections); clicks the row titled click. */
	List<String> clickContents(String click) throws InterruptedException {
		final ListView list = ((TocFragment) details()).getView().findViewById(android.R.id.list);
		await(() -> list.getAdapter().getCount() > 0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.text)).getText()
					+ (row.findViewById(R.id.menu_icon).getVisibility() == View.VISIBLE ? " >" : ""));
			if (rows.get(i).equals(click))
				list.performItemClick(null, i, i);
		}
		return rows;
	}

	/** The word of the day: today's page matches the home card; the previous day and back. */
	@Test
	public void wordOfTheDay() throws Exception {
		final TextView card = activity.findViewById(R.id.textWotdTitle);
		await(() -> card.getText().length() > 0);
		String today = card.getText().toString();
		drawer(301);
		WordOfDayFragment wotd = (WordOfDayFragment) details();
		assertEquals(today, shown());
		View view = wotd.getView();
		view.findViewById(R.id.imageArrowLeft).performClick();
		String yesterday = shown();
		assertTrue(yesterday.matches("bank|cart|cat|dog|house"));
		view.findViewById(R.id.imageArrowRight).performClick();
		assertEquals(today, shown());
		view.findViewById(R.id.imageArrowLeft).performClick();
		assertEquals(yesterday, shown());
	}

	/** Bookmark the article, see it under Favorites, rename it, move it to a new folder, remove it; clear all after confirming. */
	@Test
	public void bookmarkShowsUnderFavoritesAndClears() throws Exception {
		open(0);
		ArticleFragment bank = page();
		bank.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorites));
		assertTrue(bank.isFavorite());
		drawer(202);
		FavoritesFragment favorites = (FavoritesFragment) details();
		ListView list = favorites.getView().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.text);
		assertTrue(row.getText().toString(), row.getText().toString().startsWith("bank"));
		longPress(list, 0, 0); // rename
		typeAndConfirm("money");
		assertEquals("money", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
		typeAndConfirm("Work");
		longPress(list, 1, 1); // move (the folder comes first): the spinner lists the root, then Work
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.Spinner) move.findViewById(R.id.folder)).setSelection(1);
		move.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0); // the folder opens its own list
		favorites = (FavoritesFragment) details();
		list = favorites.getView().findViewById(android.R.id.list);
		assertEquals("money", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
		longPress(list, 0, 2); // remove
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, Bookmarks.getBookmarks(context).getChild(0).childCount());
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_bookmarks));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Bookmarks.getBookmarks(context).childCount());
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Types the name into the dialog shown last and confirms it. */
	static void typeAndConfirm(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.name)).setText(name);
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the bookmark on a row of the list to the folder on a row of the move dialog's spinner. */
	static void move(ListView list, int row, int folder) {
		longPress(list, row, 1);
		android.app.AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.Spinner) move.findViewById(R.id.folder)).setSelection(folder);
		move.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A bookmark moves into the chosen one of two folders of the same name, and back to the top. */
	@Test
	public void bookmarkMovesToTheChosenFolder() throws Exception {
		open(0);
		page().onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorites));
		drawer(202);
		FavoritesFragment favorites = (FavoritesFragment) details();
		for (int i = 0; i < 2; i++) {
			favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
			typeAndConfirm("Work");
		}
		com.fenlerel.msdict.header.parser.TreeNode root = Bookmarks.getBookmarks(context);
		move((ListView) favorites.getView().findViewById(android.R.id.list), 2, 2); // the spinner: top, Work, Work
		assertEquals(2, root.childCount());
		assertEquals(0, root.getChild(0).childCount());
		assertEquals(1, root.getChild(1).childCount());
		((ListView) favorites.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		move((ListView) details().getView().findViewById(android.R.id.list), 0, 0);
		assertEquals(3, root.childCount());
		assertEquals(0, root.getChild(1).childCount());
	}

	/** The new-folder dialog, restored after the process has gone, still makes the folder. */
	@Test
	public void newFolderDialogRestoredInAFreshProcess() throws Exception {
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		drawer(202);
		((FavoritesFragment) details()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
		shadowOf(Looper.getMainLooper()).idle();
		Field root = Bookmarks.class.getDeclaredField("root");
		root.setAccessible(true);
		root.set(null, null); // the bookmarks are read again, as in a new process
		activity = controller.recreate().get();
		typeAndConfirm("Work");
		assertEquals(1, Bookmarks.getBookmarks(context).childCount());
	}

	/** Long-presses a row of the list and picks an item of the context menu it opens. */
	static void longPress(ListView list, int row, int item) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getChildAt(row).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Copy all of an article, copy and look up a selected word; share it through the chooser. */
	@Test
	public void copyLookUpAndShareArticle() throws Exception {
		open(3);
		ArticleFragment dog = page();
		com.fenlerel.drawing.TextView2 text = dog.articleView.getDocView();
		for (int at = 0; at < text.getTotalLength() && dog.articleView.getSelectedText() == null; at++) {
			com.fenlerel.drawing.TextView2.Match word = text.findSpanAt(at);
			if (word != null && "house".equals(text.readText(word.start, word.length, true)))
				text.setSelection(word.start + word.length, word.start, false); // as a long press selects it
		}
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(dog.handleMenuItem(R.id.copy));
		assertEquals("house", clipboard.getText().toString());
		assertTrue(dog.handleMenuItem(R.id.open));
		await(() -> "house".equals(((ArticleFragment2) details()).getCurrentPage().getCurrentWord()));

		open(0);
		ArticleFragment bank = page();
		assertTrue(bank.handleMenuItem(R.id.copy_all));
		assertTrue(clipboard.getText().toString(), clipboard.getText().toString().contains("banco"));
		bank.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bank", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("banco"));
	}

	/** The article's search item opens the search page; the font-size menu sets the text size. */
	@Test
	public void searchAndFontSizeFromArticle() throws Exception {
		open(0);
		ArticleFragment bank = page();
		bank.onOptionsItemSelected(new RoboMenuItem(R.id.menuFontSize));
		Field popupField = ArticleFragment2.class.getDeclaredField("fontSizePopup");
		popupField.setAccessible(true);
		android.widget.PopupWindow popup = (android.widget.PopupWindow) popupField.get(details());
		assertTrue(popup.isShowing());
		((android.widget.SeekBar) popup.getContentView()).setProgress(15);
		assertEquals("15", android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("TextSize", null));
		bank.onOptionsItemSelected(new RoboMenuItem(R.id.menuSearch));
		assertTrue(details() instanceof SearchResultsFragment);
	}

	/** About shows the app's version from the manifest. */
	@Test
	public void aboutShowsTheVersion() throws Exception {
		drawer(503);
		assertEquals("Version 1.0", ((TextView) details().getView().findViewById(R.id.version)).getText().toString());
	}

	/** Once the dictionaries are loaded the language bar names the open one first. */
	@Test
	public void languageBarNamesTheOpenDictionary() throws Exception {
		assertEquals("English-Spanish", ((TextView) activity.findViewById(R.id.textLanguageFirst)).getText().toString());
		assertEquals("Spanish-English", ((TextView) activity.findViewById(R.id.textLanguageSecond)).getText().toString());
	}

	/** In the dark theme the window is dark and every row of Settings is light text. */
	@Test
	public void darkThemeSettingsAreLightOnDark() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", "dark").commit();
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		drawer(501);
		assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor()) < 0.2);
		ListView list = ((SettingsFragment) details()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView title = list.getAdapter().getView(i, null, list).findViewById(android.R.id.title);
			assertTrue(title.getText().toString(), android.graphics.Color.luminance(title.getCurrentTextColor()) > 0.5);
		}
	}

	/** A table's first column is as wide as its cell's text as painted, at the chosen text size. */
	@Test
	@Config(shadows = com.fenlerel.drawing.ShadowTextMetrics.class)
	public void tableColumnsHoldTheirPaintedText() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TextSize", "11").commit();
		open(4);
		View article = page().articleView;
		List<Float> starts = new ArrayList<>(), ends = new ArrayList<>();
		article.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 100, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, android.graphics.Paint paint) {
				starts.add(x);
				ends.add(x + paint.measureText(text, index, count));
			}
		});
		assertEquals(2, starts.size());
		assertTrue(ends + " " + starts, ends.get(0) <= starts.get(1));
	}

	/** The toolbar plays the article's sound (online, only after a purchase); an audio link the server's. */
	@Test
	public void pronunciationFromTheToolbar() throws Exception {
		open(0);
		page();
		android.widget.ImageView audio = activity.getAudioButton();
		assertEquals(View.VISIBLE, audio.getVisibility());
		audio.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(
				com.fenlerel.buy.PurchaseUtils.getBuyScreenTag(activity)) != null);

		MSDictApp.setPremium(true, context); // the test's own purchase
		android.app.Dialog offer = ShadowAlertDialog.getLatestDialog();
		audio.performClick();
		assertEquals(View.VISIBLE, activity.getAudioProgress().getVisibility());
		await(() -> audio.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.getAudioProgress().getVisibility());
		assertEquals("no error dialog", offer, ShadowAlertDialog.getLatestDialog());

		// an audio link in the article: the word's sound from the audio server
		final dictserver.AudioServer sounds = new dictserver.AudioServer();
		try {
			System.setProperty(DictionaryCore.SERVER_PROPERTY + "audio.example", sounds.getAddress());
			byte[] wav = new byte[44 + 320];
			System.arraycopy("RIFF".getBytes("US-ASCII"), 0, wav, 0, 4);
			sounds.addSound("bank", wav);
			page().articleView.notifyLink("?audio&open&txt=bank", null);
			await(() -> sounds.getRequestCount() == 1 && DictionaryManager.getInstance(context).isReady());
			assertEquals("no error dialog", offer, ShadowAlertDialog.getLatestDialog());
		} finally {
			sounds.stop();
			System.clearProperty(DictionaryCore.SERVER_PROPERTY + "audio.example");
		}
	}
}
