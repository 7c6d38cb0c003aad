/*
 * Drives the app's secondary screens under Robolectric against a FeatureFixture built in a
 * temporary folder: camera text recognition, voice search, audio playback with the progress
 * overlay, flashcards, settings, the about and promotion screens, the cache-index prompt and the
 * error dialogs. Each test builds its own activity, then uses idle and FeatureFixture.await so
 * that main-looper tasks and background work settle before it asserts. The static helpers read
 * what the screens leave behind, mostly dialogs and started intents, and message dismisses each
 * dialog it reads so that the next error can show. setUp builds a fresh fixture for each test, and
 * tearDown closes it and clears the billing purchase flag.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.billing.BillingPreferences;
import com.fenlerel.f.contract.PronouncerException;
import com.fenlerel.msdict.activation.KeyEntryDialog;
import com.fenlerel.msdict.AudioPlayer;
import com.fenlerel.msdict.ProgressOverlay;
import com.fenlerel.msdict.header.parser.DictionaryChangedException;
import com.fenlerel.msdict.header.parser.TreeNode;
import com.fenlerel.msdict.ocr.DetectedWord;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.ocr.WordRecognitionProcessor;
import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.viewer.dictionary.DictionaryCore;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The screens of the camera and voice search, audio, flashcards, settings, about, promotion, errors. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFeaturesJobsTest {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so one test's
	 * dictionaries and served files never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replaced in every setUp, so each test starts with its own fixture.
	 */
	FeatureFixture f;

	@Before
	public void setUp() throws Exception {
		// Rules wrap the @Before methods, so the temporary folder already exists when the fixture
		// is built on it.
		f = new FeatureFixture(tmp);
	}

	@After
	public void tearDown() throws Exception {
		f.close();
		// audioPlaybackWithTheOverlay sets this static purchase flag, and it could otherwise carry
		// into later tests in the same process.
		BillingPreferences.setPurchased(false);
	}

	/**
	 * Runs the main looper's tasks that are due now, so posted UI work such as dialog dismissals
	 * and fragment commits is done before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes MainActivity through create, start and resume with the given intent, then waits for
	 * the dictionary manager to be ready and drains the looper again, so work posted during
	 * loading (applying a search intent, for example) has run before the caller asserts.
	 */
	MainActivity startMain(Intent intent) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		FeatureFixture.await(() -> f.dm.isReady());
		idle();
		return activity;
	}

	/** Camera search: permission, the camera, the words handed to the processor, a tap searches. */
	@Test
	public void cameraSearch() throws Exception {
		// Registers a back-facing camera under id 0, the id the later getLastOpenedCameraId check
		// expects to have been opened.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ActivityController<OcrCaptureActivity> controller = Robolectric.buildActivity(OcrCaptureActivity.class).setup();
		OcrCaptureActivity camera = controller.get();
		// Setup runs before any permission is granted, so the screen must already have requested
		// permissions, with CAMERA first.
		assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
		// no Play services here: the code's dialog
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The permission is granted in the application shadow first, and the result is then
		// delivered by hand with request code 2 and a single granted entry, the way the system
		// would answer.
		shadowOf(f.app).grantPermissions(Manifest.permission.CAMERA);
		camera.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		// The pause and resume cycle runs the screen's resume path again, now with the permission
		// held.
		controller.pause().resume();
		CameraSourcePreview preview = camera.findViewById(R.id.preview);
		// The fake surface holder never creates a surface by itself, so each registered callback
		// is told surfaceCreated directly; after that the camera with id 0 must have been opened.
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// detecting on, the recognizer's words handed to the processor over the screen's overlay and list
		camera.findViewById(R.id.checkDetect).performClick();
		GraphicOverlay<DetectedWord> overlay = camera.findViewById(R.id.graphicOverlay);
		// wordAdapter is private, so it is read by reflection; the processor then reports to the
		// same listener that feeds the screen's list, and the cast requires that object to
		// implement WordListener.
		Field adapter = OcrCaptureActivity.class.getDeclaredField("wordAdapter");
		adapter.setAccessible(true);
		WordRecognitionProcessor processor = new WordRecognitionProcessor(overlay,
				(WordRecognitionProcessor.WordListener) adapter.get(camera));
		// Two blocks: "Cat," at (0,0)-(40,20) and "cat" at (50,0)-(90,20). Later the list has one
		// row and a tap searches "Cat", so listing folds the two spellings into one word, while
		// the overlay keeps the raw "Cat,".
		SparseArray<TextBlock> blocks = new SparseArray<TextBlock>();
		blocks.put(0, new TextBlock("Cat,", new Rect(0, 0, 40, 20)));
		blocks.put(1, new TextBlock("cat", new Rect(50, 0, 90, 20)));
		processor.receiveDetections(new Detector.Detections<TextBlock>(blocks, new Frame.Metadata()));
		int[] at = new int[2];
		// The overlay is given screen coordinates here, so its on-screen origin is added; one
		// pixel in falls inside the first block's rectangle.
		overlay.getLocationOnScreen(at);
		assertEquals("Cat,", overlay.getGraphicAt(at[0] + 1, at[1] + 1).getText());
		ListView words = camera.findViewById(R.id.listDetectedWords);
		assertEquals(1, words.getAdapter().getCount());

		// Clicking a view made for position 0, with id 0, runs the list's item-click listener.
		words.performItemClick(words.getAdapter().getView(0, null, words), 0, 0);
		Intent search = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("Cat", search.getStringExtra(SearchManager.QUERY));
		// A tap searches and also closes the camera screen.
		assertTrue(camera.isFinishing());
		// Takes the controller through the rest of the lifecycle so that the screen's teardown
		// code runs too.
		controller.pause().stop().destroy();
	}

	/** The recognizer is asked in the dictionary's language; its first result is searched. */
	@Test
	public void voiceSearch() throws Exception {
		// The second dictionary is stored as the last opened one; the language the recognizer is
		// asked for, "es", comes from it. commit writes synchronously, before the activity is
		// created.
		f.install(1);
		PreferenceManager.getDefaultSharedPreferences(f.app).edit().putString("LastOpenDict", f.list[1].getPath()).commit();
		// Only the create step runs, so the recognizer request must already be started from
		// onCreate.
		ActivityController<SpeechSearchActivity> speech = Robolectric.buildActivity(SpeechSearchActivity.class).create();
		ShadowActivity.IntentForResult asked = shadowOf(speech.get()).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals("es", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		// the recognizer answers through the PendingIntent
		PendingIntent results = asked.intent.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
		// The words arrive through the PendingIntent, "gato" first; receiveResult then reports
		// RESULT_OK with null data, so the search term can only come from that earlier delivery.
		results.send(f.app, 0, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("gato", "gata"))));
		shadowOf(speech.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertTrue(speech.get().isFinishing());
		// The search is started from the application context, so it is read from the application's
		// shadow and not the activity's.
		Intent search = shadowOf(f.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		// The search intent is replayed into MainActivity; only the first result, "gato", ends up
		// in the search field.
		MainActivity main = startMain(search);
		assertEquals("gato", main.getSearchView().getQuery().toString());
	}

	/** Speex and Opus pronunciations go to their players; the overlay dims while playing. */
	@Test
	public void audioPlaybackWithTheOverlay() throws Exception {
		BillingPreferences.setPurchased(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View content = new View(activity);
		ProgressBar bar = new ProgressBar(activity);
		// A plain Activity is enough as the host: showProgress hides the content view and shows
		// the bar.
		ProgressOverlay.OverlayListener overlay = ProgressOverlay.showProgress(activity, content, bar);
		assertEquals(View.INVISIBLE, content.getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());

		// One 3000-byte array backs every stream; each successful call must read its stream to the
		// end, which leaves available() at 0.
		final byte[] clip = new byte[3000];
		ByteArrayInputStream opus = new ByteArrayInputStream(clip);
		// Type 3 is passed with the stream named opus: while it plays, the content is dimmed to
		// alpha 0.3 and the bar is hidden; once it ends, alpha returns to 1 and temp/buffer.opus
		// under the files directory is gone.
		assertTrue(AudioPlayer.playAudio(activity, 3, opus, overlay));
		assertEquals(0.3f, content.getAlpha(), 0.001f);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(0, opus.available());
		FeatureFixture.await(() -> content.getAlpha() == 1f);
		assertFalse(new File(activity.getFilesDir(), "temp/buffer.opus").exists());

		ByteArrayInputStream speex = new ByteArrayInputStream(clip);
		// Type 2 also reads its stream through, but the content's alpha is already 1 right after
		// the call returns.
		assertTrue(AudioPlayer.playAudio(activity, 2, speex, overlay));
		assertEquals(0, speex.available());
		assertEquals(1f, content.getAlpha(), 0.001f);
		// Type 5 is refused: playAudio returns false.
		assertFalse(AudioPlayer.playAudio(activity, 5, new ByteArrayInputStream(clip), overlay));
	}

	/** Flashcards of the recent words: flip, answer, next, previous, results. */
	@Test
	public void flashcardsOfTheRecentWords() throws Exception {
		f.install(0);
		RecentHistory history = RecentHistory.load(f.app);
		// History keys are the dictionary's path plus an article query by text; save stores both
		// entries before the flashcard screen is built.
		history.add(f.list[0].getPath() + "?article&open&txt=dog", "dog");
		history.add(f.list[0].getPath() + "?article&open&txt=cat", "cat");
		history.save(f.app);
		FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class,
				new Intent(f.app, FlashcardActivity.class).putExtra("TITLE", "Recent")).setup().get();
		TextView question = cards.findViewById(R.id.question_view);
		String first = question.getText().toString();
		// Either word may come first, so later steps compare against whatever was shown first.
		assertTrue(first.equals("cat") || first.equals("dog"));
		View yes = cards.findViewById(R.id.yes_radio_btn);
		// The answer buttons stay hidden until the card is flipped.
		assertEquals(View.GONE, yes.getVisibility());

		shadowOf(cards).clickMenuItem(R.id.menu_flip_card);
		assertEquals(View.VISIBLE, yes.getVisibility());
		// Trace: yes on the first card, next shows the other word, no on it, and previous returns
		// to the first. That gives one correct and one incorrect answer out of 2, the counts the
		// result labels must show.
		yes.performClick();
		shadowOf(cards).clickMenuItem(R.id.menu_next_card);
		assertFalse(first.equals(question.getText().toString()));
		shadowOf(cards).clickMenuItem(R.id.menu_flip_card);
		cards.findViewById(R.id.no_radio_btn).performClick();
		shadowOf(cards).clickMenuItem(R.id.menu_previous_card);
		assertEquals(first, question.getText().toString());

		shadowOf(cards).clickMenuItem(R.id.menu_end_test);
		idle();
		// Ending the test shows the results as a DialogFragment, the activity's only fragment
		// after idle, so index 0 holds it.
		DialogFragment results = (DialogFragment) cards.getSupportFragmentManager().getFragments().get(0);
		Dialog dialog = results.getDialog();
		assertEquals(f.app.getString(R.string.flashcards_answers_correct, 1, 2),
				((TextView) dialog.findViewById(R.id.answers_correct_lbl)).getText().toString());
		assertEquals(f.app.getString(R.string.flashcards_answers_incorrect, 1, 2),
				((TextView) dialog.findViewById(R.id.answers_incorrect_lbl)).getText().toString());
		dialog.dismiss();
		idle();
		// Dismissing the results closes the flashcard screen.
		assertTrue(cards.isFinishing());
	}

	/** A bookmark folder and the recent words start their flashcards, whose menu shows. */
	@Test
	public void flashcardsFromTheBookmarksAndTheRecentWords() throws Exception {
		f.install(0);
		String cat = f.list[0].getPath() + "?article&open&txt=cat";
		RecentHistory history = RecentHistory.load(f.app);
		history.add(cat, "cat");
		history.save(f.app);
		// addChild puts each new folder at index 0, so each getChild(0) reaches the folder just
		// added: Birds gets cat, then Pets, now first, gets cat too. The root ends as Pets, Birds,
		// dog.
		TreeNode root = Bookmarks.getBookmarks(f.app);
		root.addChildWithValue("dog", f.list[0].getPath() + "?article&open&txt=dog");
		root.addChild("Birds");
		root.getChild(0).addChildWithValue("cat", cat);
		root.addChild("Pets"); // a folder goes first
		root.getChild(0).addChildWithValue("cat", cat);
		Bookmarks.persistBookmarks(f.app);
		MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer item 202 shows the bookmark list; its row 0 is Pets.
		AppStartTest.click(drawer, 202);
		ListView folders = main.getSupportFragmentManager().findFragmentById(R.id.details_pane).getView().findViewById(android.R.id.list);
		folders.performItemClick(null, 0, 0);
		idle();
		Intent pets = flashcards(main);
		assertEquals(1, pets.getIntExtra("SOURCE", -1)); // the second section, after the root's own
		// The list is opened again through the drawer, and row 1 is picked, which is Birds.
		AppStartTest.click(drawer, 202);
		folders = main.getSupportFragmentManager().findFragmentById(R.id.details_pane).getView().findViewById(android.R.id.list);
		folders.performItemClick(null, 1, 1);
		idle();
		Intent birds = flashcards(main);
		assertEquals(2, birds.getIntExtra("SOURCE", -1)); // the sibling folder's section follows Pets'
		// Drawer item 201 shows the recent words.
		AppStartTest.click(drawer, 201);
		Intent recent = flashcards(main);
		assertEquals(3, recent.getIntExtra("SOURCE", -1)); // right after the three sections
		// Pets, Birds and the recent list each hold only cat, so each replayed intent must open
		// flashcards whose first question is cat.
		for (Intent started : new Intent[] {pets, birds, recent}) {
			FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class, started).setup().get();
			idle();
			Toolbar bar = cards.findViewById(R.id.action_bar); // the action bar of the activity's theme
			assertNotNull(bar.getMenu().findItem(R.id.menu_flip_card));
			assertEquals("cat", ((TextView) cards.findViewById(R.id.question_view)).getText().toString());
		}

		// the recent word swiped away, its undo still open: it is removed, and no cards start
		RecyclerView.Adapter<?> rows = ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
		// scheduleRemoval is invoked by reflection to act as a swipe on row 0; no time passes, so
		// its undo is still pending.
		java.lang.reflect.Method swipe = rows.getClass().getMethod("scheduleRemoval", int.class);
		swipe.setAccessible(true);
		swipe.invoke(rows, 0);
		// The menu item is still handled, but nothing starts. The history loaded at the top is the
		// object the screen changed, and it already holds 0 entries.
		assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_flashcards, 0));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, history.size());
	}

	/** Taps the flashcards item of the shown screen's options menu; the start it makes. */
	static Intent flashcards(MainActivity main) {
		// The menu is rebuilt and the looper drained so that the toolbar's items match the screen
		// shown now.
		main.invalidateOptionsMenu();
		idle();
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_flashcards, 0));
		// getNextStartedActivity removes the intent from the shadow's queue, so the next call sees
		// only its own start.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FlashcardActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Clicks a preference of a settings screen as its list row is tapped. */
	static void click(BaseFragment screen, String key) {
		// Matches the row whose adapter item is the same Preference object as the key's, then
		// clicks a fresh view for that row. A key with no row clicks nothing.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The settings items follow the index, download and purchase state; a theme is applied. */
	@Test
	public void settingsFollowTheStateAndApplyTheTheme() throws Exception {
		f.install(0);
		MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
		main.showSettings();
		idle();
		SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		// With dictionary 0 installed, download is offered with its plain summary, and the index
		// item is disabled and reports the index as cached.
		Preference download = settings.findPreference("download_data");
		assertTrue(download.isEnabled());
		assertEquals(f.app.getString(R.string.settings_download_summary), download.getSummary());
		Preference index = settings.findPreference("cache_index");
		assertFalse(index.isEnabled());
		assertEquals(f.app.getString(R.string.index_cached), index.getSummary());
		assertNotNull(settings.findPreference("redeem_code"));
		assertTrue(settings.findPreference("word_day").isEnabled()); // no page is being fetched

		// The static downloading flag and premium are set, and a pause and resume makes the screen
		// read them again: download is disabled with the downloaded summary, and redeem_code is
		// removed.
		DownloadService.downloading = true;
		MSDictApp.setPremium(true, f.app);
		settings.onPause();
		settings.onResume();
		assertFalse(download.isEnabled());
		assertEquals(f.app.getString(R.string.settings_downloaded_summary), download.getSummary());
		assertNull(settings.findPreference("redeem_code"));
		// Reset at once, so the static flag does not leak into later tests.
		DownloadService.downloading = false;

		click(settings, "theme");
		ListPreference theme = (ListPreference) settings.findPreference("theme");
		ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The row is found from the entry values, so the test holds whatever order the themes are
		// listed in.
		int dark = Arrays.asList(theme.getEntryValues()).indexOf("dark");
		themes.getAdapter().getView(dark, null, themes).performClick();
		// Clicking the row's view stores "dark", and isDarkTheme then reports it.
		assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(f.app).getString("theme", null));
		assertTrue(ThemeActivity.isDarkTheme(f.app));
	}

	/** About the dictionary: its info, the registration status, Register opens the key entry. */
	@Test
	public void aboutTheDictionary() throws Exception {
		f.install(0);
		MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
		AboutDictionaryFragment about = AboutDictionaryFragment.newInstance(f.list[0].getPath(), true);
		// Shown as a dialog through the activity's fragment manager; idle runs the commit so that
		// its nodes are filled.
		about.show(main.getSupportFragmentManager(), "AboutDictionaryFragment");
		idle();
		String page = FeatureFixture.text(about.titleNode) + FeatureFixture.text(about.rootNode);
		assertTrue(page, page.contains("English-Spanish") && page.contains("An English-Spanish test dictionary"));
		// The expected label depends on the license days at run time: a positive count gives the
		// trial text with that number, and 0 or less gives the no-trial label. trialNode's text is
		// turned into a String before it is compared.
		int days = Registration.getInstance(f.app).getLicenseDays();
		assertEquals(days > 0 ? f.app.getString(R.string.label_about_trial_period, days)
				: f.app.getString(R.string.label_about_no_trial), new String(about.trialNode.getText()));

		((AlertDialog) about.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof KeyEntryDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The promotion page loads in the WebView, offline offers a retry, buy opens the card payment. */
	@Test
	public void promotionPage() throws Exception {
		// The page is written into the fixture's served folder and reached under /dicts/ on its
		// server; the wait ends once the WebView has loaded that exact address.
		java.nio.file.Files.write(new File(f.served, "promo.html").toPath(), "<html><body>Offer</body></html>".getBytes());
		String url = "http://" + f.server.getAddress() + "/dicts/promo.html";
		BulkNotificationActivity page = Robolectric.buildActivity(BulkNotificationActivity.class,
				new Intent().putExtra("bulk_notification_target_screen", url)).setup().get();
		WebView web = page.findViewById(R.id.webView);
		FeatureFixture.await(() -> url.equals(shadowOf(web).getLastLoadedUrl()));

		// The network is removed before the error is reported, and the page then starts loading
		// about:blank; the screen must show the network-unavailable title.
		shadowOf(f.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
		shadowOf(web).getWebViewClient().onPageStarted(web, "about:blank", null); // the page it clears to
		TextView error = page.findViewById(R.id.webview_error_text);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(f.app.getString(R.string.msg_network_unavailable_title), error.getText().toString());
		// A tap on the error text hides it and loads the same address again.
		error.performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Once a price has loaded, buy opens PayWithCardWebActivity for a result with request code
		// 4101, and nothing is marked purchased yet.
		page.onPriceLoaded("premium");
		page.findViewById(R.id.buttonBuy).performClick();
		ShadowActivity.IntentForResult buy = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(PayWithCardWebActivity.class.getName(), buy.intent.getComponent().getClassName());
		assertEquals(4101, buy.requestCode);
		assertFalse(BillingPreferences.isPurchased());

		// a page behind redirects that come back to an address already met still opens
		com.sun.net.httpserver.HttpServer loop = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets a 302: /a goes to /b, and any other path goes back to /a, so the
		// redirects never end. The screen must still record the start address as loaded.
		loop.createContext("/", x -> {
			x.getResponseHeaders().add("Location", x.getRequestURI().getPath().equals("/a") ? "/b" : "/a");
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		loop.start();
		try {
			String start = "http://127.0.0.1:" + loop.getAddress().getPort() + "/a";
			WebView looped = Robolectric.buildActivity(BulkNotificationActivity.class,
					new Intent().putExtra("bulk_notification_target_screen", start)).setup().get().findViewById(R.id.webView);
			FeatureFixture.await(() -> start.equals(shadowOf(looped).getLastLoadedUrl()));
		} finally {
			// Stopped in finally with no delay, so a timed-out wait does not leave the port bound.
			loop.stop(0);
		}
	}

	/** After the cache was cleared: the open dictionary's size, Yes caches that one; Cancel drops the requests. */
	@Test
	public void cacheIndexPrompt() throws Exception {
		// apply changes the in-memory preferences at once, and the activity reads the second
		// dictionary from them as the one last opened.
		PreferenceManager.getDefaultSharedPreferences(f.app).edit().putString("LastOpenDict", f.list[1].getPath()).apply();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		FeatureFixture.await(() -> f.dm.isReady());
		// Yes is hidden until the prompt has worked out the size, and then it appears.
		Dialog prompt = cacheIndexPrompt(controller.get());
		TextView message = prompt.findViewById(R.id.textCacheMessage);
		View yes = prompt.findViewById(R.id.buttonYes);
		assertEquals(View.GONE, yes.getVisibility());
		FeatureFixture.await(() -> yes.getVisibility() == View.VISIBLE);
		assertTrue(message.getText().toString(), message.getText().toString().contains("0.1 MB")); // one entry
		// Caching ends when Close shows, and the manager's open path is then the second
		// dictionary, so Yes cached the one that was open.
		yes.performClick();
		FeatureFixture.await(() -> prompt.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
		assertEquals(f.list[1].getPath(), f.dm.getPath());
		// leaving the app and coming back asks no second time
		controller.pause().resume();
		idle();
		assertEquals("Caching completed!", message.getText().toString());
		assertEquals(View.GONE, yes.getVisibility());

		Dialog again = cacheIndexPrompt(controller.get());
		TextView asked = again.findViewById(R.id.textCacheMessage);
		FeatureFixture.await(() -> again.findViewById(R.id.buttonYes).getVisibility() == View.VISIBLE);
		// Yes and then Cancel with no wait in between; after idle, the message still shows the
		// size, not a completion.
		again.findViewById(R.id.buttonYes).performClick();
		again.findViewById(R.id.buttonCancel).performClick();
		idle();
		assertTrue(asked.getText().toString(), asked.getText().toString().contains("0.1 MB"));
	}

	/** Caching that the network cuts off is not told as completed. */
	@Test
	public void cacheIndexCutOff() throws Exception {
		// 200 entries, w1000 to w1199, with long bodies on 256-byte pages, are written as
		// es-en.pdb in the served folder, so caching needs many reads from the server.
		dictserver.DictionaryBuilder words = new dictserver.DictionaryBuilder("Spanish-English", "UTF-8", "es").setPageSize(256);
		for (int i = 0; i < 200; i++)
			words.addEntry("w" + (1000 + i), "<p>the text of word " + i + ", long enough to take many records</p>");
		words.write(new File(f.served, "es-en.pdb"));
		PreferenceManager.getDefaultSharedPreferences(f.app).edit().putString("LastOpenDict", f.list[1].getPath()).apply();
		MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
		Dialog prompt = cacheIndexPrompt(main);
		View yes = prompt.findViewById(R.id.buttonYes);
		FeatureFixture.await(() -> yes.getVisibility() == View.VISIBLE);
		// The server is stopped before Yes, so caching's requests are refused: an error dialog
		// naming "refused" appears, and message() closes it.
		f.server.stop();
		yes.performClick();
		FeatureFixture.await(() -> prompt.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
		assertTrue(message().contains("refused"));
		// The prompt still reports caching, but never as completed.
		assertTrue(((TextView) prompt.findViewById(R.id.textCacheMessage)).getText().toString().startsWith("Caching "));
		assertFalse(((TextView) prompt.findViewById(R.id.textCacheMessage)).getText().toString().contains("completed"));
	}

	/** The cache index prompt as ErrorHandler's intent opens it. */
	static Dialog cacheIndexPrompt(MainActivity main) {
		// The action is delivered through onNewIntent, and executePendingTransactions commits the
		// fragment now, so it can be found by its class's canonical name used as the tag.
		main.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG"));
		main.getSupportFragmentManager().executePendingTransactions();
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(
				com.fenlerel.msdict.viewer.dialogs.CacheIndexFragment.class.getCanonicalName())).getDialog();
	}

	/** The engine's errors lead to their messages, one dialog at a time. */
	@Test
	public void errorDialogsShowTheirMessages() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// DictionaryChangedException maps to its own message.
		ErrorDialogs.showException(activity, new DictionaryChangedException("changed"));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.app.getString(R.string.message_dictionary_changed), shadowOf(shown).getMessage().toString());
		// A second error while that dialog is showing adds none: the latest dialog stays the same.
		ErrorDialogs.showException(activity, new PronouncerException(3));
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
		shown.dismiss();
		idle();

		// Once the first dialog is dismissed and the looper drained, PronouncerException(3) shows
		// the audio error.
		ErrorDialogs.showException(activity, new PronouncerException(3));
		assertEquals(f.app.getString(R.string.msg_audio_error), message());

		// dictionaries on the memory card, which is then shared with a computer
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cache is prepared while storage is mounted, and storage is then switched to shared;
		// a read failure is now reported as the memory card being shared.
		DictionaryManager.prepareCache(f.app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		ErrorDialogs.showException(activity, new IOException("read failed"));
		assertEquals(f.app.getString(R.string.msg_sdcard_shared), message());

		// Storage is still shared here, yet with no active network the expected message is the
		// network one.
		shadowOf(f.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ErrorDialogs.showException(activity, new IOException("read failed"));
		assertEquals(f.app.getString(R.string.msg_network_unavailable), message());
	}

	/** A word the audio server has no sound for: the code's audio error, once. */
	@Test
	public void missingSoundIsTold() throws Exception {
		f.install(0);
		MSDictApp.setPremium(true, f.app); // the test's own purchase
		// The audio server has no sounds added. Its address is set as a system property under
		// SERVER_PROPERTY plus "audio.example" and cleared in finally.
		dictserver.AudioServer sounds = new dictserver.AudioServer();
		System.setProperty(DictionaryCore.SERVER_PROPERTY + "audio.example", sounds.getAddress());
		try {
			MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
			// Opens entry 0 through a msdict: view intent, then waits until the pager has a page.
			main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?article&open&idx=0")));
			FragmentManager screens = main.getSupportFragmentManager();
			FeatureFixture.await(() -> screens.findFragmentById(R.id.details_pane) instanceof ArticleFragment2
					&& ((ArticleFragment2) screens.findFragmentById(R.id.details_pane)).getCurrentPage() != null);
			((ArticleFragment2) screens.findFragmentById(R.id.details_pane)).getCurrentPage().articleView
					.notifyLink("?audio&open&txt=cat", null); // the word's sound link in its article
			// The wait ends at the first audio error; after idle, exactly one such dialog must
			// have been shown.
			FeatureFixture.await(() -> told() > 0);
			assertEquals(2, sounds.getRequestCount()); // ErrorHandler's one retry
			idle();
			assertEquals(1, told());
		} finally {
			sounds.stop();
			System.clearProperty(DictionaryCore.SERVER_PROPERTY + "audio.example");
		}
	}

	/** How many dialogs have shown the code's audio error message. */
	int told() {
		// Counts every dialog shown during the test, including those already closed.
		// String.valueOf turns a null message into "null" instead of throwing.
		int told = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && f.app.getString(R.string.msg_audio_error).equals(
					String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				told++;
		return told;
	}

	/** The message of the newest dialog, which is then closed. */
	static String message() {
		// Takes the newest alert dialog; if none has been shown, or it has no message, the test
		// fails with an exception.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(dialog).getMessage().toString();
		// Dismissed and drained, because errors show one dialog at a time and the next error would
		// otherwise add none.
		dialog.dismiss();
		idle();
		return text;
	}
}
