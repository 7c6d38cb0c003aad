/*
 * Starts the app's side components (receivers, the download and preview services, the widget, the
 * suggestion provider and the process-text activity) through Robolectric, by the intent or call
 * Android would use, and checks what they publish. Each test gets a fresh FeatureFixture over a
 * temporary folder, and tearDown closes it. Within a test, the fixture's dictionary list, served
 * files, server and dictionary manager are shared state. Work on other threads is waited for with
 * FeatureFixture.await, and work posted to the main looper is run with idle(). The helpers
 * transferRunning, assertPreview and lookUp are shared between tests.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateJobsTest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The components that run beside the main screen, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class SideComponentsJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FeatureFixture f;
	Context app;

	@Before
	public void setUp() throws Exception {
		f = new FeatureFixture(tmp);
		app = f.app;
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when the test failed, so the next test starts with a new fixture.
		f.close();
	}

	static void idle() {
		// Runs the tasks queued on the main looper so far, such as broadcast deliveries, before
		// the asserts read their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** After an update the remote config is applied and the notifications rescheduled. */
	@Test
	public void appUpdateAppliesRemoteConfigAndReschedules() {
		// Replacing the defaults with an empty map means the value read afterwards cannot be an
		// earlier default.
		FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, Object>());
		// setPackage makes the broadcast explicit to this app, matching how the platform sends
		// this action only to the replaced package.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		idle();
		assertEquals("once", FirebaseRemoteConfig.getInstance().getString("lookup_help_show_disable"));
		assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1201));
	}

	/** A download from the server stand-in: size, progress, pause, resume, completion. */
	@Test
	public void downloadsTheDictionariesWithPauseAndResume() throws Exception {
		// Collects the local broadcasts in arrival order. The DB_SIZE report comes first and
		// DOWNLOAD_COMPLETED comes second, and the awaits count on that order.
		final List<Intent> local = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
		filter.addAction("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				local.add(intent);
			}
		}, filter);
		// The 4 << 20 zero bytes (4,194,304) are appended to the first served file, so it is
		// longer than the original.
		File en = new File(f.served, "en-es.pdb"), es = new File(f.served, "es-en.pdb");
		// large enough to be still on its way when the pause comes
		Files.write(en.toPath(), new byte[4 << 20], StandardOpenOption.APPEND);

		// START alone yields the DB_SIZE report, whose extra is the total length of both served
		// files. The transfer itself is begun by the RESUME that follows.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				new Intent("com.fenlerel.msdict.START")).create().startCommand(0, 1);
		FeatureFixture.await(() -> local.size() == 1);
		assertEquals(en.length() + es.length(), local.get(0).getLongExtra("extra-db-size", 0));

		service.withIntent(new Intent("com.fenlerel.msdict.RESUME")).startCommand(0, 2);
		// PAUSE comes right after RESUME, while the enlarged file is still in transfer.
		// isDownloading turns false at once, but the transfer thread is waited out separately.
		service.withIntent(new Intent("com.fenlerel.msdict.PAUSE")).startCommand(0, 3);
		assertFalse(DownloadService.isDownloading());
		FeatureFixture.await(() -> !transferRunning());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification under id 1001 carries a custom content view while paused.
		assertNotNull(shadowOf(nm).getNotification(1001).contentView);

		// Resuming runs to the end, so the second local broadcast is DOWNLOAD_COMPLETED.
		service.withIntent(new Intent("com.fenlerel.msdict.RESUME")).startCommand(0, 4);
		FeatureFixture.await(() -> local.size() == 2);
		assertEquals("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED", local.get(1).getAction());
		assertFalse(DownloadService.isDownloading());
		// Files land under the manager's dirty path at each list entry's path. Equal lengths and
		// no leftover ".part" file mean the resumed transfer was completed and renamed.
		assertEquals(en.length(), new File(f.dm.getDirtyPath(), f.list[0].getPath()).length());
		assertEquals(es.length(), new File(f.dm.getDirtyPath(), f.list[1].getPath()).length());
		assertFalse(new File(f.dm.getDirtyPath(), f.list[0].getPath() + ".part").exists());
		assertEquals(app.getString(R.string.notification_download_complete),
				shadowOf(shadowOf(nm).getNotification(1001)).getContentText());
	}

	/** A download the server cuts off is told in the download channel. */
	@Test
	public void cutDownloadIsTold() throws Exception {
		// The server breaks off after 100, so the download that RESUME starts cannot finish.
		f.server.cutAfter(100);
		Robolectric.buildService(DownloadService.class, new Intent("com.fenlerel.msdict.RESUME")).create().startCommand(0, 1);
		// Once the service stops downloading, the failure notice has replaced id 1001 in the
		// download channel.
		FeatureFixture.await(() -> !DownloadService.isDownloading());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification failed = shadowOf(nm).getNotification(1001);
		assertEquals(app.getString(R.string.notification_download_failed), shadowOf(failed).getContentText());
		assertEquals("channel_download", failed.getChannelId());
	}

	/** The widget shows the word of the day, rendered by the preview service, which also answers other apps. */
	@Test
	@Config(shadows = ShadowWidgetUpdates.class)
	public void widgetAndPreviewService() throws Exception {
		f.install(0);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The returned id is used later to read the widget's current view.
		int id = widgets.createWidget(FeaturedWordsWidget.class, R.layout.app_widget);
		// not shown: the start waits until the app is
		MSDictApp.onActivityResumed();
		FeaturedWordsWidget.startWordOfTheDayService(app);
		MSDictApp.onActivityPaused();
		// Robolectric records the started service without running it, so the test runs the preview
		// service itself with that intent.
		Intent wotd = shadowOf((android.app.Application) app).getNextStartedService();
		assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", wotd.getAction());
		Robolectric.buildService(ArticlePreviewService.class, wotd).create().startCommand(0, 1);
		// Rendering ends with the text hidden and the image shown, which are the same checks
		// assertPreview makes.
		FeatureFixture.await(() -> widgets.getViewFor(id).findViewById(R.id.text).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.image).getVisibility());

		// a bound client of another app
		final Bundle[] reply = {null};
		// A one-slot array lets the main-looper handler hand the reply bundle to the await lambda.
		Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		});
		// Built with no start intent, as a bound service. onBind gives the binder that a client
		// Messenger sends through.
		ServiceController<ArticlePreviewService> bound = Robolectric.buildService(ArticlePreviewService.class).create();
		// The request names the dictionary by its fixture path and the word by
		// SearchManager.QUERY. replyTo is the Messenger that receives the answer.
		Message request = Message.obtain(null, 0);
		request.getData().putString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", f.list[0].getPath());
		request.getData().putString(SearchManager.QUERY, "dog");
		request.replyTo = replyTo;
		new Messenger(bound.get().onBind(new Intent())).send(request);
		FeatureFixture.await(() -> reply[0] != null);
		assertPreview((RemoteViews) reply[0].getParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS"));

		// a PendingIntent of another app
		PendingIntent result = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_MUTABLE);
		Robolectric.buildService(ArticlePreviewService.class, new Intent(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "house")
				.putExtra("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", f.list[0].getPath())
				.putExtra("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT", result)
				.putExtra("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY", "views")).create().startCommand(0, 1);
		final Intent[] sent = {null};
		// getNextStartedActivity removes what it returns, so the assignment keeps the first
		// activity seen for the assert below.
		FeatureFixture.await(() -> (sent[0] = shadowOf((android.app.Application) app).getNextStartedActivity()) != null);
		assertPreview((RemoteViews) sent[0].getParcelableExtra("views"));
	}

	/** A paused transfer ends its thread at its next read. */
	static boolean transferRunning() {
		// Scans every live thread's stack for a frame of the nested Downloader$DownloadTask class.
		// The result is true while any thread is still inside it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().endsWith("Downloader$DownloadTask"))
					return true;
		return false;
	}

	void assertPreview(RemoteViews views) {
		// Inflates the remote views into a real tree under a throwaway parent, so visibilities can
		// be read as the widget check reads them.
		View v = views.apply(app, new FrameLayout(app));
		assertEquals(View.VISIBLE, v.findViewById(R.id.image).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.text).getVisibility());
	}

	/** Search suggestions for a prefix: word, dictionary name, location. */
	@Test
	public void searchSuggestionsForAPrefix() throws Exception {
		f.install(0);
		f.install(1);
		final Cursor[] rows = {null};
		Thread query = new Thread(() -> rows[0] = app.getContentResolver().query(Uri.parse("content://"
				+ app.getPackageName() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/ca"), null, null, null, null));
		query.start();
		FeatureFixture.await(() -> !query.isAlive());
		assertTrue(rows[0].moveToFirst());
		// Column 1 is the word, 2 the dictionary name and 3 its data, which is the dictionary path
		// plus "?idx=0" for "cat".
		assertEquals("cat", rows[0].getString(1));
		assertEquals("English-Spanish", rows[0].getString(2));
		assertEquals(f.list[0].getPath() + "?idx=0", rows[0].getString(3));
	}

	/** The enumeration broadcast gets this app's dictionaries and its preview service. */
	@Test
	public void dictionaryEnumerationListsThisAppsDictionaries() {
		final Bundle[] result = {null};
		// Sent ordered so this app's receivers can fill the result extras. The given receiver runs
		// last, and getResultExtras(true) returns an empty bundle if none were set.
		app.sendOrderedBroadcast(new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultExtras(true);
					}
				}, null, Activity.RESULT_OK, null, null);
		idle();
		// IDs are dictionary paths in list order, so entry 0 is the first fixture dictionary and
		// name 1 belongs to the second.
		assertEquals(f.list[0].getPath(), result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS").get(0));
		assertTrue(result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES").get(1).endsWith("(Spanish-English)"));
		assertEquals(new ComponentName(app, ArticlePreviewService.class),
				result[0].getParcelable(app.getPackageName() + ".preview-service"));
	}

	/** Text selected in another app, and the forwarded article intents, open MainActivity. */
	@Test
	public void processTextAndArticleIntentsOpenMainActivity() throws Exception {
		f.install(0);
		// Only dictionary 0 is installed. "dog" is found there and opens DICTIONARY_SEARCH on its
		// path, while "zebra" is not and falls back to ACTION_SEARCH with the query.
		Intent found = lookUp("dog");
		assertEquals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", found.getAction());
		assertTrue(found.getDataString().startsWith(f.list[0].getPath() + "?"));
		Intent search = lookUp("zebra");
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("zebra", search.getStringExtra(SearchManager.QUERY));

		Uri data = Uri.parse(f.list[0].getPath() + "?article&open&txt=cat");
		// ArticleActivity is only created. Whatever it forwards shows up as its next started
		// activity, which is checked for MainActivity and the same data.
		Intent open = shadowOf(Robolectric.buildActivity(ArticleActivity.class,
				new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", data)).create().get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(data, open.getData());
		Intent query = shadowOf(Robolectric.buildActivity(ArticleActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat")).create().get()).getNextStartedActivity();
		assertEquals("cat", query.getStringExtra(SearchManager.QUERY));
	}

	/**
	 * A look-up from another app that finds nothing shows "No matches"; the next
	 * look-ups open their articles in their own dictionaries.
	 */
	@Test
	public void lookupAfterOneThatFoundNothingOpensItsArticle() throws Exception {
		f.install(0);
		f.install(1);
		// setup() runs create, start and resume. The manager must be ready before a look-up can
		// find anything.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		FeatureFixture.await(() -> f.dm.isReady());
		// Each look-up is delivered as an intent reaching a running activity: pause, then
		// onNewIntent, then resume.
		main.pause().newIntent(lookUp("quixotry")).resume();
		AppLauncher.idleUntil(() -> TapToTranslateJobsTest.shown(main.get()).contains(app.getString(R.string.label_no_matches)));
		main.pause().newIntent(lookUp("dog")).resume();
		FeatureFixture.await(() -> "dog".equals(main.get().getWordTitle().getText().toString()));
		main.pause().newIntent(lookUp("gato")).resume();
		FeatureFixture.await(() -> "gato".equals(main.get().getWordTitle().getText().toString()));
		// "gato" exists only in the second dictionary, so after that look-up the manager's open
		// dictionary is its path.
		assertEquals(f.list[1].getPath(), f.dm.getPath());
	}

	/** Selects the text in another app and taps the app's "Look up": the intent it sends. */
	Intent lookUp(String text) {
		// Only create() runs. The intent the process-text activity starts is read back as its next
		// started activity.
		return shadowOf(Robolectric.buildActivity(ActionProcessTextActivity.class,
				new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, text)).create().get()).getNextStartedActivity();
	}
}
