/*
 * Draws a document held in a TextView2 layout through a TextRenderer, and turns touch and key
 * input into scrolling, selection, zoom and link or word reports. When zoom is enabled, touch
 * events go first to the pinch detector; the rest go to a GestureDetector whose listener scrolls
 * the layout, starts OverScroller flings that computeScroll advances each frame, or maps taps into
 * text offsets. Screen pixels become layout units by dividing by the live pinch scale. During a
 * pinch the laid-out text is only magnified as drawn; onScaleEnd folds the scale into zoom and
 * lays the text out again. onDraw hands each frame's canvas to the renderer before docView
 * repaints through it.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.fenlerel.drawing.Bitmap2;
import com.fenlerel.drawing.FontLookup;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.drawing.Rect2;
import com.fenlerel.drawing.TextView2;
import com.fenlerel.msdict.ProgressOverlay;
import com.fenlerel.msdict.viewer.ArticleFragment;
import com.fenlerel.msdict.viewer.ThemeActivity;

/**
 * Shows a document through a TextView2 drawn by a TextRenderer. Drag and fling scroll it, a tap on
 * a link or (with lookup enabled) a word reports it to the LinkListener, a long press selects the
 * word under it, two fingers zoom it and the D-pad moves through its links.
 */
public class ArticleView extends View {

	/**
	 * Set on the renderer through setImageDrawer; it receives the paint and the position at which
	 * a Bitmap2 should appear.
	 */
	public interface ImageDrawer {
		void drawImage(Canvas canvas, Paint paint, int x, int y, Bitmap2 image);
	}

	/**
	 * tapAt reports links through onLinkTappedWithMenu and looked-up words through onLinkTapped.
	 * In both, the dictionary argument is the three characters docView.textAt gives at the span's
	 * start.
	 */
	public interface LinkListener {
		// A tapped word (or selected text) to look up, with the dictionary it names.
		void onLinkTapped(String text, String dictionary);

		/**
		 * notifyLink always passes a null overlay listener here.
		 */
		void onLinkTappedWithMenu(String href, String dictionary, ProgressOverlay.OverlayListener listener);
	}

	// "TextSize" holds "normal" or a seek bar position from 0 to 20; 10 is the normal size.
	static final int NORMAL_TEXT_SIZE = 10;
	/**
	 * onScale clamps the pinch scale so that zoom times scale stays within these bounds. For
	 * example, at zoom 2 a pinch can scale only between 0.25 and 2.
	 */
	static final float MIN_ZOOM = 0.5f, MAX_ZOOM = 4f;

	/**
	 * Holds the font scale, zoom and pinch scale used for drawing; docView lays out and paints
	 * through it.
	 */
	final TextRenderer renderer;
	final TextView2 docView;
	/**
	 * Not final, so another KeyHandler can replace the default navigator; onKeyDown asks it before
	 * the View's own handling.
	 */
	KeyHandler keyHandler = new ArticleKeyNavigator();
	final PinchScaleDetector scaleDetector = new PinchScaleDetector();
	final GestureDetector gestures;
	/**
	 * Works in layout units, since fling start, velocity and bounds are all passed through
	 * toLayout or read from docView.
	 */
	final OverScroller scroller;
	LinkListener linkListener;
	ArticleFragment.ProgressListener progressListener;
	/**
	 * When false, a tap on plain text clears the selection instead of looking up the word.
	 */
	boolean lookupEnabled = true;
	/**
	 * False by default, so unless it is set, even two-finger touches go only to the gesture
	 * detector.
	 */
	boolean zoomEnabled;
	// Zoom of the laid-out text, and the magnification shown while a pinch is in progress.
	float zoom = 1, scale = 1;

	/**
	 * docView starts with an empty rectangle and no image loader; onSizeChanged gives it a size,
	 * and setImageLoader gives it a loader. The dark-theme flag is read once, here.
	 */
	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		renderer = new TextRenderer(context);
		docView = new TextView2(renderer, new Rect2(0, 0, 0, 0), null, ThemeActivity.isDarkTheme(context));
		scroller = new OverScroller(context);
		gestures = new GestureDetector(context, new GestureListener());
		gestures.setIsLongpressEnabled(true);
		scaleDetector.setListener(new ScaleListener());
		setFocusable(true);
		setFocusableInTouchMode(true);
		setLongClickable(true);
	}

	public TextView2 getDocView() {
		return docView;
	}

	/**
	 * Truncates toward zero. For example, 300 px at pinch scale 1.5 is 200 layout units; outside a
	 * pinch the scale is 1, so pixels and units match.
	 */
	int toLayout(float pixels) {
		return (int) (pixels / scale);
	}

	public void setDocument(HtmlNode document) {
		if (progressListener != null)
			progressListener.onLoadStarted();
		// Stops a running fling so computeScroll does not keep moving the new text to positions
		// meant for the old one.
		scroller.forceFinished(true);
		docView.setText(document);
		// Inside a scroll view the measured height follows the content height, so a new document
		// needs a new measure.
		requestLayout();
		invalidate();
		if (progressListener != null)
			progressListener.onLoadFinished();
	}

	public void clearContent() {
		docView.reset();
		requestLayout();
		invalidate();
	}

	/**
	 * Used after font scale or zoom changes: the text is laid out again, and a parent can measure
	 * the new height.
	 */
	public void relayout() {
		docView.refresh();
		requestLayout();
		invalidate();
	}

	public void setImageLoader(FontLookup loader) {
		docView.setStyle(loader);
	}

	public void setImageDrawer(ImageDrawer drawer) {
		renderer.setDrawer(drawer);
	}

	public void setOnLinkListener(LinkListener listener) {
		linkListener = listener;
	}

	public void setLookupEnabled(boolean enabled) {
		lookupEnabled = enabled;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setProgressListener(ArticleFragment.ProgressListener listener) {
		progressListener = listener;
	}

	public void setTextSize(String textSize) {
		float fontScale = 1;
		if (textSize != null && !"normal".equals(textSize)) {
			try {
				// Maps the position 0..20 onto a scale of 0.5..1.5. For example, "14" gives 1 +
				// 4/20 = 1.2, and "0" gives 0.5; a null value, "normal" or a value that is not a
				// number gives 1.
				fontScale = 1 + (Integer.parseInt(textSize) - NORMAL_TEXT_SIZE) / (2f * NORMAL_TEXT_SIZE);
			} catch (NumberFormatException e) {
				fontScale = 1;
			}
		}
		// Both sides come from the same formula, so an unchanged setting compares equal and skips
		// a needless relayout.
		if (fontScale == renderer.getFontScale())
			return;
		renderer.setFontScale(fontScale);
		relayout();
	}

	// Offset of the first visible character.
	public int getPosition() {
		return docView.getFirstVisibleOffset();
	}

	public void goToPosition(int offset) {
		docView.scrollToOffset(offset);
		invalidate();
	}

	public void clearSelection() {
		int cursor = docView.getCursor();
		// Collapses the selection onto the cursor, so the cursor keeps its place.
		docView.setSelection(cursor, cursor, false);
		invalidate();
	}

	public String getSelectedText() {
		if (docView.selectionLength() == 0)
			return null;
		return docView.readText(docView.selectionStart(), docView.selectionLength(), true);
	}

	// The link's target when the selection is exactly one link.
	public String getSelectedLink() {
		if (docView.selectionLength() == 0)
			return null;
		TextView2.Match link = docView.findSpan(docView.selectionStart());
		// The selection must match the link span exactly in start and length, so a word selected
		// inside a link gives null. The link's before field holds its target.
		if (link == null || link.start != docView.selectionStart() || link.length != docView.selectionLength())
			return null;
		return link.before;
	}

	public String getSelectedLanguage() {
		// These are the same three characters that tapAt passes as the dictionary name.
		return docView.textAt(docView.selectionStart(), 3);
	}

	public String getText() {
		return docView.readText(0, docView.getTotalLength(), true);
	}

	public int getDocumnetLength() {
		// Returns the content height in layout units; getDocumentHeightInPixels multiplies it by
		// the pinch scale.
		return docView.getContentHeight();
	}

	public int getDocumentHeightInPixels() {
		// For example, a content height of 640 at pinch scale 1.5 is 960 px.
		return (int) (docView.getContentHeight() * scale);
	}

	public void notifyLink(String href, String dictionary) {
		if (linkListener != null)
			linkListener.onLinkTappedWithMenu(href, dictionary, null);
	}

	public void notifyLookup(String text, String dictionary) {
		if (linkListener != null)
			linkListener.onLinkTapped(text, dictionary);
	}

	void select(TextView2.Match span) {
		// Used for tapped links and words and for long-press selection; the invalidate redraws the
		// highlight.
		docView.setSelection(span.start + span.length, span.start, false);
		invalidate();
	}

	// A link under the point is followed; else, with lookup enabled, the word is looked up.
	void tapAt(float x, float y) {
		// An offset outside 0..total length falls through to clearSelection. The link test comes
		// first, so a tap on a link never looks up its word.
		int offset = docView.offsetAt(toLayout(x), toLayout(y), true);
		if (offset >= 0 && offset < docView.getTotalLength()) {
			TextView2.Match link = docView.findSpan(offset);
			if (link != null && link.before != null) {
				select(link);
				notifyLink(link.before, docView.textAt(link.start, 3));
				return;
			}
			// A span from findSpan without a target is not a link, so the word span from
			// findSpanAt is tried when lookup is on.
			TextView2.Match word = lookupEnabled ? docView.findSpanAt(offset) : null;
			if (word != null) {
				select(word);
				// select has just set the selection, so getSelectedText and getSelectedLanguage
				// read the tapped word.
				notifyLookup(getSelectedText(), getSelectedLanguage());
				return;
			}
		}
		clearSelection();
	}

	/**
	 * Like tapAt, it prefers a link to a word, but it notifies no listener, and a press off the
	 * text leaves the selection as it was.
	 */
	void selectAt(float x, float y) {
		int offset = docView.offsetAt(toLayout(x), toLayout(y), true);
		if (offset < 0 || offset >= docView.getTotalLength())
			return;
		TextView2.Match span = docView.findSpan(offset);
		if (span == null || span.before == null)
			span = docView.findSpanAt(offset);
		if (span != null)
			select(span);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling so the text holds still under the finger.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The ints are combined with a bitwise OR, so both axes are always scrolled, and any
			// nonzero move redraws.
			int moved = docView.scrollVertically(-toLayout(distanceY)) | docView.scrollHorizontally(-toLayout(distanceX));
			if (moved != 0)
				invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocities are negated so that a finger moving up increases the scroll. The maximum
			// is content size minus viewport, floored at 0. For example, content 640 high in a
			// view 100 high at scale 1 can fling down to 540, and a short document cannot fling.
			scroller.fling(docView.getScrollX(), docView.getScrollY(), -toLayout(velocityX), -toLayout(velocityY),
					0, Math.max(0, docView.getContentWidth() - docView.getViewportWidth()),
					0, Math.max(0, docView.getContentHeight() - toLayout(getHeight())));
			// Starts the per-frame loop in which computeScroll applies the fling.
			postInvalidateOnAnimation();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			tapAt(e.getX(), e.getY());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			selectAt(e.getX(), e.getY());
			// The selection is made first, so a long-click handler sees the pressed word.
			performLongClick();
		}
	}

	// While the fingers move the text is magnified as drawn; at the end it is laid out again at the
	// new zoom.
	class ScaleListener implements PinchScaleDetector.ScaleListener {
		@Override
		public void onScaleBegin(PinchScaleDetector detector) {
			scroller.forceFinished(true);
		}

		@Override
		public void onScale(PinchScaleDetector detector) {
			// The detector's factor replaces the scale rather than multiplying it. At zoom 1 the
			// range is 0.5..4; at zoom 4 it is 0.125..1, so the text cannot grow further.
			scale = Math.max(MIN_ZOOM / zoom, Math.min(MAX_ZOOM / zoom, detector.getScaleFactor()));
			renderer.setScale(scale);
			invalidate();
		}

		@Override
		public void onScaleEnd(PinchScaleDetector detector) {
			// For example, zoom 1 ended at scale 2 gives zoom 2. The scale goes back to 1 so
			// toLayout maps pixels one to one, and the renderer gets its zoom before the relayout
			// uses it.
			zoom *= scale;
			scale = 1;
			renderer.setScale(1);
			renderer.setZoom(zoom);
			relayout();
		}
	}

	@Override
	public void computeScroll() {
		// Returns false once the fling is done, which ends the frame loop.
		if (scroller.computeScrollOffset()) {
			docView.scrollToY(scroller.getCurrY());
			docView.scrollToX(scroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a pinch runs, the gesture detector gets no events, so a two-finger move does not
		// also scroll. Returning true keeps the rest of each gesture coming to this view.
		if (zoomEnabled && (scaleDetector.onTouchEvent(event) || scaleDetector.isInProgress()))
			return true;
		gestures.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyHandler.onKey(keyCode, event, this)) {
			invalidate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Inside a scroll view the article is as tall as its text.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The width is set before the content height is read, because that height depends on
			// where lines wrap.
			docView.setFixedWidth(toLayout(width));
			// Not below the suggested minimum height.
			setMeasuredDimension(width, Math.max(getSuggestedMinimumHeight(), getDocumentHeightInPixels()));
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The layout works in layout units, so the new size is converted.
		docView.resize(toLayout(w), toLayout(h), true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The renderer draws into this frame's canvas while docView.repaint issues its draw calls.
		renderer.setCanvas(canvas);
		docView.repaint();
	}
}
