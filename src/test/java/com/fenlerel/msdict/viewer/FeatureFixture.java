package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryCore;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

import dictserver.DictionaryBuilder;
import dictserver.DictionaryServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * The two dictionaries of the app's list (en-es, es-en), built with the builder and served on
 * loopback by the server stand-in; a fresh DictionaryManager, tap-to-translate state and no app
 * screen in front.
 */
public class FeatureFixture {
	public final Application app = RuntimeEnvironment.getApplication();
	public final File served;
	public final DictionaryServer server;
	public final DictionaryManager dm;
	public final DictionaryInfo[] list;

	public FeatureFixture(TemporaryFolder tmp) throws Exception {
		setStatic(DictionaryManager.class, "instance", null);
		setStatic(Registration.class, "instance", null);
		setStatic(LicenseManager.class, "instance", null);
		setStatic(TapToTranslatePrefs.class, "instance", null);
		// a fresh process: no app screen in front, the remote config not loaded yet
		setStatic(MSDictApp.class, "resumedActivities", 0);
		setStatic(BaseActivity2.class, "configurationLoaded", false);
		setStatic(RecentHistory.class, "instance", null);
		setStatic(Bookmarks.class, "root", null);
		setStatic(ErrorDialogs.class, "dialogShowing", false); // no error dialog left by another test
		setStatic(SearchResultsView.class, "resultsAdapter", new SearchResultsAdapter()); // nor a results list
		served = tmp.newFolder("served");
		new DictionaryBuilder("English-Spanish", "UTF-8", "en").addEntry("cat", "<p>gato</p>")
				.addEntry("dog", "<p>perro</p>").addEntry("house", "<p>casa</p>")
				.addSection("Abbreviations", "<p>abbr. abbreviation</p>")
				.setInfo("<p>An English-Spanish test dictionary</p>").write(new File(served, "en-es.pdb"));
		new DictionaryBuilder("Spanish-English", "UTF-8", "es").addEntry("gato", "<p>cat</p>")
				.write(new File(served, "es-en.pdb"));
		server = new DictionaryServer(served);
		System.setProperty(DictionaryCore.SERVER_PROPERTY + "dicts.example", server.getAddress());
		dm = DictionaryManager.getInstance(app);
		list = dm.getDictionaries();
	}

	/** The dictionary downloaded: its file under the storage root. */
	public File install(int index) throws Exception {
		String url = list[index].getUrl();
		File local = new File(dm.getCachePath(), list[index].getPath());
		Files.copy(new File(served, url.substring(url.indexOf("file=") + 5)).toPath(), local.toPath());
		return local;
	}

	public void close() throws Exception {
		// the recent words and the bookmarks are cached process-wide: leave none to the next test
		setStatic(RecentHistory.class, "instance", null);
		setStatic(Bookmarks.class, "root", null);
		server.stop();
		System.clearProperty(DictionaryCore.SERVER_PROPERTY + "dicts.example");
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** The text of a document, each text node followed by a space. */
	public static String text(HtmlNode root) {
		StringBuilder sb = new StringBuilder();
		for (HtmlNode n = root; n != null; n = n.getNextNode())
			if (n.getText() != null)
				sb.append(n.getText()).append(' ');
		return sb.toString();
	}
}
