/*
 * A toggle button whose label also serves as its tooltip and content description, with the
 * toggle's on and off labels kept null so its text is never swapped on toggling. The first measure
 * wider than its minimum width rewraps the label onto two lines at a space near the middle. The
 * foreground drawable is drawn by this class over border strips and over the top or bottom part.
 * D-pad up and down choose which part is highlighted. Instance state wraps the superclass state
 * together with the tooltip text. An all-caps transformation that keeps character styles is
 * applied when textAllCaps is set.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class ToggleButtonWithTooltip extends ToggleButton {

	@SuppressWarnings("unused")
	protected Context context;
	protected int tooltipId = -1;
	protected boolean tooltipEnabled;
	protected CharSequence tooltipText;

	@SuppressWarnings("unused")
	protected Drawable foreground;

	/**
	 * Read from android:minWidth in init and returned by getMinWidth.
	 */
	private int minWidth;
	private Rect topRect;
	private Rect bottomRect;
	private Paint separatorPaint;
	private Rect[] borderRects;
	/**
	 * Set in onLayout to 54% of the height and used as the line between the top and bottom parts.
	 */
	private int splitY;

	private int contentWidth;
	private int selectionPadding;
	private float density;

	private ColorStateList textColors;

	/**
	 * Set just before the split label is applied internally, so setText neither overwrites the
	 * tooltip with the two-line text nor clears splitDone.
	 */
	private boolean skipTooltipUpdate;

	/**
	 * Makes the split happen at most once per external setText.
	 */
	private boolean splitDone = false;

	/**
	 * True highlights the top part and false the bottom one.
	 */
	private boolean firstActionPerformed = true;

	private boolean hasText = false;
	private int alpha = 255;
	/**
	 * Stays false until init finishes, so colour calls made during the superclass constructor do
	 * not apply alpha to fields that are not ready.
	 */
	boolean initialized = false;

	public ToggleButtonWithTooltip(Context context) {
		super(context);
		tooltipEnabled = false;
		splitDone = false;
		skipTooltipUpdate = false;
		alpha = 255;
		initialized = false;
		firstActionPerformed = true;
		init(context, null);
	}

	@SuppressWarnings("unused")
	private Rect drawingRect = new Rect();
	@SuppressWarnings("unused")
	private Rect tempRect = new Rect();

	public ToggleButtonWithTooltip(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tooltipEnabled = false;
		splitDone = false;
		skipTooltipUpdate = false;
		alpha = 255;
		initialized = false;
		firstActionPerformed = true;
		hasText = false;
		init(context, attrs);
	}

	private void applyTextColorAlpha() {
		if (textColors != null && initialized) {
			super.setTextColor(textColors.withAlpha(alpha));
		}
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		// The field initialisers ran after the label from the layout was set.
		hasText = getText() != null && getText().length() != 0;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// The tooltip id and foreground come from the custom toolbar attributes. A foreground
		// found there goes through setForeground so onDraw draws it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
		tooltipId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, -1);
		tooltipEnabled = true;
		Drawable d = a.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
		a.recycle();
		if (d != null) {
			setForeground(d);
		}

		a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.minWidth});
		minWidth = a.getDimensionPixelSize(0, 0);
		a.recycle();

		// textAllCaps is read from the AppCompat attribute and applied through this class's own
		// transformation.
		a = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView);
		boolean textAllCaps = (a.getBoolean(R.styleable.AppCompatTextView_textAllCaps, false));
		a.recycle();
		if (textAllCaps) {
			setTransformationMethod(new AllCapsTransformation(getContext()));
		}

		density = metrics.density;
		initialized = true;

		topRect = new Rect();
		bottomRect = new Rect();
		separatorPaint = new Paint();
		separatorPaint.setDither(true);
		separatorPaint.setStrokeWidth(1);
		separatorPaint.setColor(getResources().getColor(R.color.mstrt_item_separator_color));

		borderRects = new Rect[4];
		for (int i = 0; i < borderRects.length; i++) {
			borderRects[i] = new Rect();
		}
		selectionPadding = getResources().getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);

	}

	@Override
	protected void drawableStateChanged() {
		// The foreground follows the view's drawable state, so its pressed and focused looks track
		// the button.
		if (foreground != null) {
			foreground.setState(getDrawableState());
		}
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public int getMinWidth() {
		return minWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getDrawingRect(drawingRect);

		if (foreground != null) {
			Drawable d;
			Rect b;

			// A labelled button draws a separator at splitY, the foreground in each of the four
			// border strips, and then the foreground over the selected part. A button without text
			// gets the foreground over its whole drawing rect.
			if (hasText) {
				canvas.drawLine(drawingRect.left + selectionPadding, drawingRect.top + splitY, drawingRect.left + contentWidth,
					drawingRect.top + splitY, separatorPaint);

				tempRect.set(borderRects[0]);
				// Layout rects are in view coordinates starting at zero. Offsetting by the drawing
				// rect accounts for scrolling.
				tempRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(tempRect);
				foreground.draw(canvas);

				tempRect.set(borderRects[1]);
				tempRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(tempRect);
				foreground.draw(canvas);

				tempRect.set(borderRects[2]);
				tempRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(tempRect);
				foreground.draw(canvas);

				tempRect.set(borderRects[3]);
				tempRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(tempRect);
				foreground.draw(canvas);


				tempRect.set(firstActionPerformed ? topRect : bottomRect);
				tempRect.offset(drawingRect.left, drawingRect.top);

				d = foreground;
				b = tempRect;
			} else {
				d = foreground;
				b = drawingRect;
			}
			d.setBounds(b);
			d.draw(canvas);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Up and down are consumed only when they switch the highlighted part. Otherwise they go
		// to the superclass so focus can leave the button.
		if (isFocused() && hasText) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					if (!firstActionPerformed) {
						firstActionPerformed = true;
						invalidate();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (firstActionPerformed) {
						firstActionPerformed = false;
						invalidate();
						return true;
					}
					break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		float h = bottom - top;
		float w = right - left;
		contentWidth = (int) (w - selectionPadding);
		// For example, a height of 100 gives splitY 54, with the top part spanning 0 to 54 and the
		// bottom part 54 to 100. The borders are one-pixel lines at top and bottom plus side
		// strips bounded by the left and right padding.
		splitY = (int) (h * 0.54f);
		topRect.set(0, 0, (int) w, splitY);
		bottomRect.set(0, splitY, (int) w, (int) h);
		borderRects[0].set(0, 0, getWidth(), 1);
		borderRects[1].set(0, (int) h - 1, (int) w, (int) h);
		borderRects[2].set((int) w - getPaddingRight() + 1, 0, (int) w, (int) h);
		borderRects[3].set(0, 0, getPaddingLeft() - 1, (int) h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This needs a positive minimum width that the measured width exceeds. splitDone is set
		// before the text checks, so a label without a usable space is not scanned again.
		if (getMinWidth() > 0 && getMeasuredWidth() > getMinWidth() && !splitDone && tooltipEnabled) {
			splitDone = true;
			CharSequence t = getText();
			if (t == null) {
				return;
			}
			int s = t.length();
			if (s == 0) {
				return;
			}
			// For "Open file" (length 9), both scan positions start at 4, which is a space. The
			// label becomes "Open", a line separator, then "file", with the space itself dropped.
			int sPos = s / 2;
			int ePos = (s - 1) / 2;
			TooltipSpannable sb = new TooltipSpannable();
			// Look outward from the middle for a space to break the text into two lines
			while (ePos > 0 && sPos < s - 3) {
				if (Character.isWhitespace(t.charAt(sPos))) {
					sb.append(t.subSequence(0, sPos));
					sb.append(System.getProperty("line.separator"));
					sb.append(t.subSequence(sPos + 1, s));
				} else if (Character.isWhitespace(t.charAt(ePos))) {
					sb.append(t.subSequence(0, ePos));
					sb.append(System.getProperty("line.separator"));
					sb.append(t.subSequence(ePos + 1, s));
				} else {
					sPos++;
					ePos--;
					continue;
				}
				// Text watchers are suppressed while the builder is filled, then re-enabled so the
				// view can attach its own watchers after setText.
				sb.setSuppressTextWatchers(false);
				skipTooltipUpdate = true;
				super.setText(sb);
				break;
			}
			// The button is measured again so its size fits the two-line label.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable xState) {
		// A restored Bundle holds the superclass state under "instanceState" and the tooltip
		// alongside it. Any exception while reading it is ignored.
		if (xState instanceof Bundle) {
			try {
				Bundle savedState = (Bundle) xState;
				super.onRestoreInstanceState(savedState.getParcelable("instanceState"));
				tooltipText = savedState.getCharSequence("toottipText");
			} catch (Exception e) {
			}
		} else {
			super.onRestoreInstanceState(xState);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable xState = null;
		try {
			Bundle state = new Bundle();
			state.putParcelable("instanceState", super.onSaveInstanceState());
			state.putCharSequence("toottipText", tooltipText);
			xState = state;
		} catch (Exception e) {
		}
		return xState;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setBackground(Drawable d) {
		// The platform setBackground method exists only from API 16, so older versions use
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			super.setBackgroundDrawable(d);
		} else {
			super.setBackground(d);
		}
	}

	public void setFirstActionPerformed(boolean firstActionPerformed) {
		this.firstActionPerformed = firstActionPerformed;
	}

	@TargetApi(23)
	@Override
	public void setForeground(Drawable fd) {
		// The drawable is kept for onDraw rather than handed to the platform foreground.
		// postInvalidate schedules a redraw and can be called off the UI thread.
		foreground = fd;
		postInvalidate();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Only non-empty text changes hasText, so empty text leaves the flag as it was.
		if (text != null && text.length() != 0) {
			hasText = true;
		}
		if (!skipTooltipUpdate) {
			setTooltipText(text);
			splitDone = false;
		}
		super.setText(text, type);
		// With null on and off labels, toggling never replaces the label. The overridden setters
		// below keep them null.
		super.setTextOff(null);
		super.setTextOn(null);
		// Cleared after every call, so only the one internal split call skips the tooltip update.
		skipTooltipUpdate = false;
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		// Both overloads store the resulting colour list so applyTextColorAlpha can reapply it
		// with the current alpha.
		textColors = getTextColors();
		applyTextColorAlpha();
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		textColors = getTextColors();
		applyTextColorAlpha();
	}

	@Override
	public void setTextOff(CharSequence textOff) {
	}

	@Override
	public void setTextOn(CharSequence textOn) {
	}

	@Override
	public void setTooltipText(CharSequence tooltipText) {
		this.tooltipText = tooltipText;
		// The tooltip also becomes the content description.
		super.setContentDescription(tooltipText);
	}

	@Override
	public String toString() {
		return hashCode() + ": " + getText() + " (" + tooltipText + ")";
	}

	public class TooltipSpannable extends SpannableStringBuilder {

		private boolean suppressTextWatchers = true;

		public TooltipSpannable() {
			super();
		}

		public void setSuppressTextWatchers(boolean suppressTextWatchers) {
			this.suppressTextWatchers = suppressTextWatchers;
		}

		@Override
		public <T> T[] getSpans(int start, int end, Class<T> type) {
			// While suppression is on, no TextWatcher spans are reported, so appends notify no
			// watchers. Other span types are returned as usual.
			if (suppressTextWatchers && TextWatcher.class.isAssignableFrom(type)) {
				return (T[]) java.lang.reflect.Array.newInstance(type, 0);
			} else {
				return super.getSpans(start, end, type);
			}
		}
	}

	public static class AllCapsTransformation implements TransformationMethod {
		private final Locale locale;

		public AllCapsTransformation(Context context) {
			locale = context.getResources().getConfiguration().locale;
		}

		@Override
		public CharSequence getTransformation(final CharSequence source, final View view) {
			if (source instanceof Spannable) {
				Spannable spannable = (Spannable)source;
				// Styles are recorded per source character before upper-casing, because
				// upper-casing can change length. For example, "ß" often becomes "SS", giving
				// offsets 0 and 2.
				CharacterStyle[][] spans = new CharacterStyle[spannable.length()][];
				for (int i = 0; i < spannable.length(); ++i) {
					spans[i] = spannable.getSpans(i, i + 1, CharacterStyle.class);
				}
				// Upper-cases one code point at a time, recording where each source index starts in
				// the upper-cased copy.
				StringBuilder upper = new StringBuilder();
				// The extra slot holds the end position, so offsets[i + 1] is valid for the last
				// character.
				int[] offsets = new int[spannable.length() + 1];
				for (int i = 0; i < spannable.length(); ) {
					int end = i + Character.charCount(Character.codePointAt(spannable, i));
					for (int j = i; j < end; ++j) {
						offsets[j] = upper.length();
					}
					upper.append(spannable.subSequence(i, end).toString().toUpperCase(locale));
					i = end;
				}
				offsets[spannable.length()] = upper.length();
				SpannableStringBuilder buffer = new SpannableStringBuilder(upper);

				for (int i = 0; i < spans.length; ++i) {
					for (CharacterStyle span : spans[i]) {
						if (span != null) {
							int start = buffer.getSpanStart(span);
							// The first character carrying a span gives a start of -1, so the span
							// starts at that character's offset. Each later character only extends
							// the end, so the span covers its first through last source character.
							buffer.setSpan(span, start >= 0 ? start : offsets[i], offsets[i + 1], Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
				}
				return buffer;
			}
			// Plain text is simply upper-cased in the configured locale, and null stays null.
			return source != null ? source.toString().toUpperCase(locale) : null;
		}

		@Override
		public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused, final int direction,
				final Rect previouslyFocusedRect) {
		}
	}
}
