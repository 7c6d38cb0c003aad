/*
 * Decodes articles with ArticleSample and lays them out with TextView2 over a TextRenderer, using
 * ShadowTextMetrics' fixed font metrics. show builds the view with a 40×30 picture for every image
 * name and records image positions. paint records each text draw of a viewport into a list, so
 * tests compare exact coordinates, scroll positions and offsets.
 */
package com.fenlerel.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlerel.msdict.viewer.views.TextRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout engine's work, and the drawing batches it rests on: articles decoded
 * by the engine, laid out by TextView2 and drawn by TextRenderer. Text is 16 px, so a glyph is
 * 9.6 px wide and a line 16 px high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextMetrics.class)
public class ArticleLayoutTest {
	/**
	 * Receives one "x,y" entry for each image drawn during the test.
	 */
	final List<String> images = new ArrayList<>();
	final TextRenderer renderer = new TextRenderer(RuntimeEnvironment.getApplication());

	TextView2 show(HtmlNode article, int width, int height) {
		renderer.setDrawer((canvas, paint, x, y, image) -> images.add(x + "," + y));
		Bitmap2 picture = new Bitmap2() {
			public int getWidth() { return 40; }
			public int getHeight() { return 30; }
		};
		// Every image name resolves to the same 40×30 picture.
		TextView2 view = new TextView2(renderer, new Rect2(0, 0, width, height), name -> picture, false);
		view.setFixedWidth(width);
		assertTrue(view.setText(article));
		return view;
	}

	// Paints the view into a bitmap and returns the text drawn, as "text@x,y" (and "#rrggbb").
	List<String> paint(TextView2 view, Rect2 rect) {
		List<String> drawn = new ArrayList<>();
		// Only char-array drawText calls are recorded. The colour is masked to RGB, so black adds
		// no suffix and red adds "#ff0000".
		Canvas canvas = new Canvas(Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				int color = paint.getColor() & 0xffffff;
				drawn.add(new String(text, index, count) + "@" + Math.round(x) + "," + Math.round(y)
						+ (color != 0 ? String.format("#%06x", color) : ""));
			}
		};
		renderer.setCanvas(canvas);
		// The draws happen during this call, so the list is complete when it returns.
		view.applyViewport(rect);
		return drawn;
	}

	@Test
	public void laysOutAndPaintsArticle() throws Exception {
		HtmlNode article = ArticleSample.decode(
				"<p>Plain <span class=\"red\">red</span> text</p>"
				+ "<ul><li>first</li></ul><ul class=\"num\"><li>one</li><li>two</li></ul>"
				+ "<table><tr><td>a1</td><td>b1</td></tr><tr><td>a2 long</td><td>b2</td></tr></table>"
				+ "<p>pic <img src=\"pic.png\">after</p><p>ab \u05e9\u05dc\u05d5\u05dd cd</p><p class=\"c\">mid</p>",
				"span.red", "timestamp=#ff0000", "ul.num", "pageCount=1", "p.c", "fontIndex=2");
		TextView2 view = show(article, 200, 400);
		List<String> drawn = paint(view, new Rect2(0, 0, 200, 400));

		// Baselines are 12.8 px (0.8 em of 16 px) below each line top, rounded to 13, with 16 px
		// between lines. "red" starts after the six glyphs of "Plain ", at 6 × 9.6 = 57.6, rounded
		// to 58.
		assertEquals("[Plain @0,13, red@58,13#ff0000,  text@87,13, \u2022 @19,29, first@38,29, 1. @47,45,"
				+ " one@76,45, 2. @47,61, two@76,61, a1@0,77, b1@67,77, a2 long@0,93, b2@67,93, pic @0,126,"
				+ " after@78,126, ab @0,142, \u05e9\u05dc\u05d5\u05dd@29,142,  cd@67,142, mid@85,158]", drawn.toString());
		// the image sits on the baseline after "pic "
		assertEquals("[38,96]", images.toString());
		assertEquals(161, view.getContentHeight());
	}

	@Test
	public void scrollsByPageAndToOffsetAndMapsPoints() throws Exception {
		StringBuilder markup = new StringBuilder();
		for (int i = 0; i < 40; i++)
			markup.append("<p>line ").append(i).append("</p>");
		TextView2 view = show(ArticleSample.decode(markup.toString()), 200, 100);
		// 40 paragraphs of 16 px each give 640.
		assertEquals(640, view.getContentHeight());

		// a page down keeps one line of the old page in view
		assertTrue(view.moveLineDown(false, true));
		// A page down moves 100 − 16 = 84 px.
		assertEquals(100 - 16, view.getScrollY());
		assertEquals(6 * 7, view.getFirstVisibleOffset());

		int offset = 10 * 7 + 10 * 8 + 5;
		view.scrollToOffset(offset);
		assertEquals(20 * 16, view.getScrollY());
		Point2 point = view.getPointAt(offset);
		assertEquals(48, point.x);
		assertEquals(0, point.y);
		assertEquals(offset, view.offsetAt(point.x + 1, point.y + 1, true));
	}

	@Test
	public void jumpsToAnchor() throws Exception {
		StringBuilder markup = new StringBuilder();
		for (int i = 0; i < 30; i++)
			markup.append("<p>entry ").append(i).append("</p>");
		markup.append("<p><a name=\"usage\">Usage</a> notes</p>");
		for (int i = 0; i < 10; i++)
			markup.append("<p>more</p>");
		TextView2 view = show(ArticleSample.decode(markup.toString()), 200, 100);

		int anchor = view.findAnchor("usage");
		// Entries 0–9 take 8 offsets each and entries 10–29 take 9, giving 80 + 180 = 260.
		assertEquals(10 * 8 + 20 * 9, anchor);
		view.scrollToOffset(anchor);
		assertEquals(anchor, view.getFirstVisibleOffset());
		assertEquals("Usage notes", view.readText(anchor, 11, true));
	}

	@Test
	public void rendersIntoBitmapUpToLastWholeLine() throws Exception {
		TextView2 view = show(ArticleSample.decode("<p>one</p><p>two</p><p>three</p><p>four</p>"), 100, 40);
		Rect2 rect = new Rect2(0, 0, 100, 40);
		// as the preview service does: cut the bitmap at the line of the last visible character
		if (view.getContentHeight() > rect.height())
			rect.setSize(rect.width(), view.getPointAt(view.getLastVisibleOffset()).y);
		// Two whole 16 px lines fit in 40 px. The last visible character is on the third line,
		// whose top is at 32, so the bitmap is cut there.
		assertEquals(32, rect.height());
		assertEquals("[one@0,13, two@0,29]", paint(view, rect).toString());
	}

	@Test
	public void everyDrawingBatchReleasesTheCanvas() throws Exception {
		TextView2 view = show(ArticleSample.decode("<p>one</p><p>two</p><p>three</p><p>four</p>"), 100, 40);
		// Putting the cursor past the end of the text is refused.
		assertFalse(view.setCursor(view.getTotalLength() + 1, false));
		List<String> drawn = paint(view, new Rect2(0, 0, 100, 40));
		// The third line starts at 32, inside the 40 px view, so it is drawn too.
		assertEquals(3, drawn.size());
		// drawing outside a paint batch reaches no stale canvas
		view.scrollVertically(-20);
		assertEquals(3, drawn.size());
	}
}
