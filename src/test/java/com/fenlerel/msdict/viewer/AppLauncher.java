package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryCore;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import dictserver.DictionaryBuilder;
import dictserver.DictionaryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): runs the app in its host, Robolectric. It builds each dictionary of
 * the app's list from a word list (English-Spanish from -Dapp.words=FILE or the sample words.txt,
 * the others from their samples beside it), serves them on loopback with the dictionary-server
 * stand-in, launches the launcher activity as a tap
 * on the app's icon does, lets the start-up flow run (licence agreement, dictionary load), types
 * -Dapp.query=TEXT into the search field when given, and writes the window as target/app-start.png
 * and the text it shows as target/app-start.txt. Real pixels need -Drobolectric.graphicsMode=NATIVE,
 * whose library Robolectric ships for x86-64 Linux only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		File out = new File(System.getProperty("app.out", "target"));
		DictionaryServer server = serve(Files.createTempDirectory("served").toFile());
		try {
			Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(tap, 0).get(0);
			tap.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
			Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), tap).setup().get();
			if (activity instanceof EulaActivity) {
				((CheckBox) activity.findViewById(R.id.checkAccept)).performClick();
				activity.findViewById(R.id.buttonAccept).performClick();
				Intent next = shadowOf(activity).getNextStartedActivity();
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			DictionaryManager manager = DictionaryManager.getInstance(activity);
			idleUntil(manager::isReady);
			System.out.println("Dictionaries ready: " + manager.isReady() + ", open: " + manager.getCurrentDictionary());
			String query = System.getProperty("app.query");
			if (query != null && !query.isEmpty() && activity instanceof MainActivity) {
				((MainActivity) activity).getSearchView().setQuery(query, false);
				idleUntil(() -> false);
			}
			write(activity, out);
		} finally {
			server.stop();
		}
	}

	/**
	 * Builds one dictionary for each entry of the app's list (res/raw/dictionaries.txt) into dir,
	 * named as the app asks the server for it, and serves them: en-es.pdb from -Dapp.words or
	 * start/words.txt, any other NAME.pdb from start/words-NAME.txt.
	 */
	static DictionaryServer serve(File dir) throws Exception {
		String words = System.getProperty("app.words");
		for (DictionaryInfo info : DictionaryManager.getInstance(RuntimeEnvironment.getApplication()).getDictionaries()) {
			String file = info.getUrl().substring(info.getUrl().indexOf("file=") + 5);
			String language = info.getDictName().substring(0, info.getDictName().indexOf('-'));
			DictionaryBuilder builder = file.equals("en-es.pdb") && words != null && !words.isEmpty()
					? DictionaryBuilder.fromWordList(new File(words), info.getName(), "UTF-8", language)
					: DictionaryBuilder.fromWordList(new InputStreamReader(AppLauncher.class.getResourceAsStream("/start/"
							+ (file.equals("en-es.pdb") ? "words.txt" : "words-" + file.replace(".pdb", ".txt"))),
							StandardCharsets.UTF_8), info.getName(), "UTF-8", language);
			builder.write(new File(dir, file));
		}
		DictionaryServer server = new DictionaryServer(dir);
		System.setProperty(DictionaryCore.SERVER_PROPERTY + "dicts.example", server.getAddress());
		return server;
	}

	public interface Condition {
		boolean met();
	}

	/**
	 * Runs the main looper until the condition holds, for 20 seconds at most, then one second more;
	 * its clock moves on with the time waited, so the app's delayed work runs.
	 */
	public static void idleUntil(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + (condition.met() ? 0 : 20000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (!condition.met() && System.currentTimeMillis() < end);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	static void write(Activity activity, File out) throws Exception {
		out.mkdirs();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(out, "app-start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		StringBuilder text = new StringBuilder();
		collect(root, text);
		Files.write(new File(out, "app-start.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("Window " + root.getWidth() + "x" + root.getHeight() + " -> " + new File(out, "app-start.png"));
		System.out.print(text);
	}

	public static void collect(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
