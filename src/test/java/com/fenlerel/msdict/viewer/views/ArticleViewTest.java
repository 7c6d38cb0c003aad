/*
 * Drives an ArticleView under Robolectric with built touch, pinch and key events, then checks what
 * reaches its link listener and what the view reports back. Each test calls show() first, because
 * touch, pinch and key all send their events to the view field that show() sets. The listener
 * writes each callback into calls as a string, so assertions compare both the order and the
 * arguments of what the view sent out.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenlerel.drawing.ArticleSample;
import com.fenlerel.drawing.ShadowTextMetrics;
import com.fenlerel.msdict.ProgressOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An ArticleView 200 x 100 px showing an article decoded by the engine; glyphs are
 * 9.6 px wide and lines 16 px high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextMetrics.class)
public class ArticleViewTest {
	/**
	 * Callback log in call order, such as "link ?w=bank en-de"; tests compare its toString().
	 */
	final List<String> calls = new ArrayList<>();
	ArticleView view;

	/**
	 * Each call replaces view with a new 200 x 100 instance. Sizing, zoom and the decoded document
	 * are set before it returns, but calls is not cleared.
	 */
	ArticleView show(String markup) throws Exception {
		view = new ArticleView(RuntimeEnvironment.getApplication(), null);
		view.setOnLinkListener(new ArticleView.LinkListener() {
			// Plain words arrive here; dictionary is null where the markup gives none, as "lookup
			// here null" shows.
			public void onLinkTapped(String text, String dictionary) {
				calls.add("lookup " + text + " " + dictionary);
			}

			// The overlay listener is ignored, and only href and dictionary are logged.
			public void onLinkTappedWithMenu(String href, String dictionary, ProgressOverlay.OverlayListener listener) {
				calls.add("link " + href + " " + dictionary);
			}
		});
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		view.setZoomEnabled(true);
		view.setDocument(ArticleSample.decode(markup));
		return view;
	}

	/**
	 * Sends a single-pointer event with meta state 0 and both times set to now, through
	 * dispatchTouchEvent as a real touch would arrive.
	 */
	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Pointer 0 keeps id 0 and pointer 1 gets id 1. Both sit at y 50, so the pinch spread is x1 -
	 * x0.
	 */
	void pinch(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[1].id = 1;
		at[0].x = x0;
		at[1].x = x1;
		at[0].y = at[1].y = 50;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Calls onKeyDown directly, so the view needs no focus.
	 */
	void key(int code) {
		view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void tapOnLinkOrWordReachesListener() throws Exception {
		show("<p>see <a href=\"?w=bank\" dict=\"en-de\">bank</a> here</p>");
		// With 9.6 px glyphs, "see " spans 0 to 38.4 and "bank" spans 38.4 to 76.8, so x 50 lands
		// on the link. "here" spans 86.4 to 124.8, so x 110 lands on it, and y 8 is mid the first
		// 16 px line.
		touch(MotionEvent.ACTION_DOWN, 50, 8);
		touch(MotionEvent.ACTION_UP, 50, 8);
		touch(MotionEvent.ACTION_DOWN, 110, 8);
		touch(MotionEvent.ACTION_UP, 110, 8);
		assertEquals("[link ?w=bank en-de, lookup here null]", calls.toString());
	}

	@Test
	public void longPressSelectsWord() throws Exception {
		show("<p>alpha beta gamma</p>");
		view.setOnLongClickListener(v -> calls.add("long press"));
		// "alpha " is 6 glyphs, or 57.6 px, so "beta" spans 57.6 to 96 and x 70 lands on it.
		touch(MotionEvent.ACTION_DOWN, 70, 8);
		// Moves the main looper clock 100 ms past the long-press timeout, so the pending long
		// press runs before ACTION_UP.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(MotionEvent.ACTION_UP, 70, 8);
		assertEquals("beta", view.getSelectedText());
		assertEquals("[long press]", calls.toString());
	}

	@Test
	public void dpadMovesThroughLinksAndEnterFollows() throws Exception {
		show("<p><a href=\"?one\">one</a>, <a href=\"?two\">two</a></p><p>go <a href=\"?three\" dict=\"fr\">three</a></p>");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("?one", view.getSelectedLink());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("?two", view.getSelectedLink());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("?three", view.getSelectedLink());
		// A link with dict "fr" is logged through onLinkTappedWithMenu as "link ?three fr".
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals("[link ?three fr]", calls.toString());
	}

	@Test
	public void pinchAndTextSizeGrowTheLayout() throws Exception {
		show("<p>words that wrap over several lines of the article</p>");
		int before = view.getDocumnetLength();
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		// Pointer index 1 is packed into the action bits. The spread grows from 100 (50 to 150) to
		// 200 (50 to 250), doubling it, hence the check zoomed >= 2 * before.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 150);
		pinch(MotionEvent.ACTION_MOVE, 50, 250);
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250);
		int zoomed = view.getDocumnetLength();
		assertTrue(before + " -> " + zoomed, zoomed >= 2 * before);

		// The size is passed as a string; a larger text must lengthen the layout past the zoomed
		// length.
		view.setTextSize("20");
		assertTrue(view.getDocumnetLength() > zoomed);
	}
}
