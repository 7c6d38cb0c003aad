package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of issue 7 (search, articles, links, history, contents, word of the day...), from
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
		new DictionaryBuilder("English-Spanish", "UTF-8", "en")
				.addEntry("bank", "<p>banco <a href=\"#more\">more</a> <a href=\"?article&amp;open&amp;idx=3\">dog</a>"
						+ " <a href=\"?article&amp;open&amp;txt=cat\">cat</a></p><p><a name=\"more\">orilla</a></p>")
				.addEntry("cat", "<p>gato</p>").addEntry("cart", "<p>carro</p>").addEntry("dog", "<p>perro</p>")
				.addEntry("house", "<p>casa</p>")
				.addSection("Grammar", "<p>rules</p>").write(new File(served, "en-es.pdb"));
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

	/** Job 1: typed text lists the matching headwords; wildcards; no match; empty text. */
	@Test
	public void typingListsMatchingHeadwords() throws Exception {
		List<String> rows = type("ca");
		assertEquals(rows.toString(), "[cart, cat]", rows.toString());
		assertEquals("[cat]", type("c?t").toString());
		assertEquals("[-]", type("zz").toString());
		// no text: the whole headword list again, unfiltered
		assertEquals("[bank, cart, cat, dog, house]", type("").toString());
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
		ListView drawer = activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItemId(i) == id) {
				drawer.performItemClick(null, i, id);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no drawer item " + id);
	}

	/** Job 2: a result opens its article in the pager, which swipes to the next and previous results. */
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

	/** Job 3: links to an anchor, an entry by index and another headword; back through the history. */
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
	}

	/** Job 5: opened words newest first; swipe a row away with undo; clear all after confirming. */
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

	/** Job 6: the contents list of the dictionary; a leaf opens its article. */
	@Test
	public void contentsOpenALeafsArticle() throws Exception {
		drawer(102);
		final TocFragment toc = (TocFragment) details();
		final ListView list = toc.getView().findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> rows = new ArrayList<>();
		int leaf = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = row.findViewById(R.id.text);
			rows.add(text == null ? "" : text.getText().toString());
			if (text != null && "Grammar".equals(text.getText().toString()))
				leaf = i;
		}
		assertTrue(rows.toString(), leaf >= 0);
		list.performItemClick(null, leaf, leaf);
		assertTrue(page().getCurrentWord().length() > 0);
	}

	/** Job 7: the word of the day: today's page matches the home card; the previous day and back. */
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

	/** Job 4: bookmark the article, see it under Favorites, clear all after confirming. */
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
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_bookmarks));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Bookmarks.getBookmarks(context).childCount());
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Job 8: copy all of an article; share it through the chooser. */
	@Test
	public void copyAllAndShareArticle() throws Exception {
		open(0);
		ArticleFragment bank = page();
		assertTrue(bank.handleMenuItem(R.id.copy_all));
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getText().toString(), clipboard.getText().toString().contains("banco"));
		bank.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bank", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("banco"));
	}

	/** Job 9: the article's search item opens the search page; the font-size menu sets the text size. */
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
}
