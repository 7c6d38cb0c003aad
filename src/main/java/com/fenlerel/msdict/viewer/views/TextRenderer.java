/*
 * Draws the layout engine's text, lines, pixels and images onto an Android Canvas with one shared
 * Paint. Layout coordinates are integers in unscaled units: scaleValue multiplies them by the
 * scale to get pixels, and toPixels divides pixel measurements back, so text sizes include the
 * scale as well. A caller sets a canvas with setCanvas, lets the engine draw, then calls end;
 * drawing requests made without a canvas are dropped and only recorded in drawSkipped. selectFont
 * caches the size code, style and family. When orientation is 1, lowercase ASCII letters are
 * measured and drawn as uppercase at a smaller size.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.MutableLong;
import com.fenlerel.drawing.Bitmap2;
import com.fenlerel.drawing.GlyphRenderer;

/**
 * This class provides an implementation of the
 * {@link com.fenlerel.drawing.GlyphRenderer GlyphRenderer} interface
 * that renders that glyphs through the Android text drawing canvas APIs.
 */
public class TextRenderer implements GlyphRenderer {
  private Paint paint;
  private DisplayMetrics metrics;
  private Paint.FontMetrics fontMetrics;
  /**
   * Colors are packed ARGB; the setters force the alpha byte to opaque.
   */
  protected int textColor = 0xff000000;
  protected int lineColor = 0xff000000;
  protected int fillColor = 0xffffffff;
  private Canvas canvas;
  private ArticleView.ImageDrawer drawer;
  /**
   * -1 forces selectFont to recompute. setZoom clears only the size; setScale and setFontScale clear
   * size, style and family.
   */
  private int cachedTextSize = -1;
  private int cachedStyle = -1;
  private int cachedFamily = -1;
  private float scale = 1;
  /**
   * Switches selectionHighlightColor between its two colors.
   */
  public boolean dimmed = false;
  /**
   * Set when a drawing call arrives with no canvas. setCanvas resets it, and end resets it only
   * when a canvas was set, so a pass run without a canvas keeps it for isDrawSkipped.
   */
  private boolean drawSkipped;
  private int orientation;
  private Typeface typeface;
  float zoomLevel = 1;
  float fontScale = 1;

  public TextRenderer(Context context) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fontMetrics = paint.getFontMetrics();
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);
    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
  }

  @Override
  public int getAscent() {
    // Returns the full line height, not just the ascent: ascent is negative in Android font
    // metrics, so negating it and adding descent sums both parts.
    return toPixels(-fontMetrics.ascent+fontMetrics.descent);
  }

  protected int toPixels(float size) {
    // Rounds half up for positive sizes, e.g. 15 pixels at scale 2 gives 7.5 + 0.5, truncated to
    // 8.
    double value = size / scale;
    return (int)(value + 0.5);
  }

  protected float scaleValue(int size) {
    return size * scale;
  }

  private float verticalTextSize;
  protected void updateVerticalMetrics() {
    // Derives the small-capital size from the ratio of the heights of 'a' and 'A' above the
    // baseline in the current font, e.g. text size 32 with tops of -17 and -23 gives about 23.65.
    // It must run after the paint's typeface and size are set, which is why selectFont calls it
    // last.
    if (orientation == 1) {
      Rect rect = new Rect();
      paint.getTextBounds("A", 0, 1, rect);
      float big = rect.top;
      paint.getTextBounds("a", 0, 1, rect);
      verticalTextSize = paint.getTextSize()*rect.top/big;
    }
  }

  @Override
  public int getDescent() { return toPixels(fontMetrics.descent); }

  @Override
  public void fillRect(int left, int top, int right, int bottom) {
    if (canvas == null) {
      drawSkipped = true;
      return;
    }
    // The paint is shared with text drawing, so its style is saved and restored around the fill.
    Paint.Style style = paint.getStyle();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fillColor);
    canvas.drawRect(scaleValue(left), scaleValue(top), scaleValue(right),
                    scaleValue(bottom), paint);
    paint.setStyle(style);
  }

  @Override
  public void drawLine(int x0, int y0, int x1, int y1) {
    if (canvas == null) {
      drawSkipped = true;
      return;
    }
    paint.setColor(lineColor);
    canvas.drawLine(scaleValue(x0), scaleValue(y0),
                    scaleValue(x1), scaleValue(y1), paint);
  }

  @Override
  public void setLineColor(long factor) {
    // Keeps the low 32 bits and forces full alpha, e.g. 0x336699 becomes 0xff336699.
    lineColor = (int)factor | 0xff000000;
  }

  @Override
  public int getImageHighlightMode() { return 7; }

  @Override
  public void setPixel(int x, int y) {
    if (canvas == null) {
      drawSkipped = true;
      return;
    }
    paint.setColor(lineColor);
    canvas.drawPoint(scaleValue(x), scaleValue(y), paint);
  }

  @Override
  public long selectedTextColor(long red, long blue) {
     return -1;
  }

  @Override
  public void setZoom(float zoomLevel) {
    if (this.zoomLevel == zoomLevel)
      return;
    this.zoomLevel = zoomLevel;
    cachedTextSize = -1;
  }

  @Override
  public long selectionHighlightColor(long level, long rgb) {
    return dimmed
      ? 0xff386092  // dark blue
      : 0xff808080; // traditional gray
  }

  protected char[] charBuffer = new char[1];
  protected float[] widthBuffer = new float[1];

  @Override
  public int charWidth(char ch) {
    // The size is swapped on the shared paint and then put back, so later text keeps the selected
    // font size.
    if (orientation == 1 && isLowerCase(ch)) {
      charBuffer[0] = toUpperCase(ch);
      float size = paint.getTextSize();
      paint.setTextSize(verticalTextSize);
      paint.getTextWidths(charBuffer, 0, 1, widthBuffer);
      paint.setTextSize(size);
    } else {
      charBuffer[0] = ch;
      paint.getTextWidths(charBuffer, 0, 1, widthBuffer);
    }
    return toPixels(widthBuffer[0]);
  }

  @Override
  public int measureText(char[] str, int start, int length) {
    if (orientation != 1)
      return toPixels(paint.measureText(str, start, length));
    float value = 0;
    MutableLong len = new MutableLong();
    len.value = length;
    MutableLong offs = new MutableLong();
    offs.value = start;
    // Splits the text into runs of lowercase and non-lowercase characters. takeLowerRun advances
    // offs past each run, and new_len is that run's length, e.g. "Abc" yields "A" at full size and
    // "BC" at the smaller size.
    while (len.value > 0) {
      boolean lower = takeLowerRun(str, offs, len);
      int new_at = (int)offs.value;
      int new_len = new_at - start;
      if (lower) {
        float size = paint.getTextSize();
        paint.setTextSize(verticalTextSize);
        value += paint.measureText(toUpperCopy(str, start, new_len),
                                   0, new_len);
        paint.setTextSize(size);
      } else
        value += paint.measureText(str, start, new_len);
      start = new_at;
    }
    return toPixels(value);
  }

  public void setCanvas(Canvas canvas) {
    this.canvas = canvas;
    drawSkipped = false;
  }

  public void setDrawer(ArticleView.ImageDrawer drawer) {
    this.drawer = drawer;
  }

  @Override
  public void end() {
    if (canvas != null) {
      canvas = null;
      drawSkipped = false;
    }
  }

  public void setScale(float scale) {
    this.scale = scale;
    cachedTextSize = -1;
    cachedStyle = -1;
    cachedFamily = -1;
  }

  @Override
  public void drawImage(int x, int y, Bitmap2 bitmap, float ratio) {
    // Without a drawer the image is ignored and drawSkipped is left unchanged.
    if (drawer == null) 
      return;
    if (canvas == null) {
      drawSkipped = true;
      return;
    }
    // The canvas is scaled by scale*ratio and the position divided by ratio, so the drawer works
    // in image units yet lands where scaleValue would put the point. For example, scale 2, ratio
    // 0.5 and x 10 give factor 1 and x 20. The reciprocal scale afterwards undoes the change for
    // later drawing.
    canvas.scale(scale*ratio, scale*ratio);
    drawer.drawImage(canvas, paint, (int)(x/ratio + 0.5),
                     (int)(y/ratio + 0.5), bitmap);
    canvas.scale(1/(scale*ratio), 1/(scale*ratio));
  }

  @Override
  public boolean handlesCombiningMarks() { return true; }

  @Override
  public void begin() {
    // just required by the interface
  }

  @Override
  public boolean isComplex() { return true; }

  @Override
  public void clipRect(int left, int top, int right, int bottom) {
    // No clipping is applied; the call only records that a canvas was missing.
    if (canvas == null)
      drawSkipped = true;
  }

  @Override
  public boolean isKerned() { return true; }

  @Override
  public void setFillColor(long factor) {
    fillColor = (int)factor | 0xff000000;
  }

  @Override
  public void invalidateRect(int left, int top, int right, int bottom) {
    // just required by the interface
  }

  @Override
  public void selectFont(int family, int size, int attr, int orientation) {
    this.orientation = orientation;
    boolean metrics_changed = false;
    // The cache is keyed on the size code, not the pixel size, so setScale, setZoom and
    // setFontScale reset it when a factor in the formula changes.
    if (cachedTextSize != size) {
      // The pixel size is the product of all factors and a base of 14, 18, 20 or 16 for size codes
      // 0, 2, 3 and anything else, e.g. scaledDensity 2 with the other factors at 1 and code 2
      // gives 36.
      float text_size = scale * zoomLevel * metrics.scaledDensity * fontScale;
      switch (size) {
      case 0:
        text_size *= 14;
        break;
      case 2:
        text_size *= 18;
        break;
      case 3:
        text_size *= 20;
        break;
      default:
        text_size *= 16;
      }
      paint.setTextSize(text_size);
      cachedTextSize = size;
      metrics_changed = true;
    }
    // Attribute bit 2 requests bold and bit 4 requests italic.
    int style = ((attr & 2) != 0 ? Typeface.BOLD : 0) |
                ((attr & 4) != 0 ? Typeface.ITALIC : 0);
    if (cachedStyle != style || cachedFamily != family) {
      Typeface tf = null;
      switch (family) {
      case 1:
      case 2:
      case 3:
        tf = typeface;
        break;
      case 4: // Serif
        tf = Typeface.create(Typeface.SERIF, style);
        break;
      case 5: // Sans-serif
        tf = Typeface.create(Typeface.SANS_SERIF, style);
        break;
      case 6: // Cursive
        tf = Typeface.create("Cursive", style);
        break;
      case 7: // Fantasy
        tf = Typeface.create("Fantasy", style);
        break;
      case 8: // Monospace
        tf = Typeface.create(Typeface.MONOSPACE, style);
        break;
      default:
        tf = Typeface.defaultFromStyle(style);
      }
      // Styles that are requested but not provided by the chosen typeface are synthesized, with
      // fake bold and a -0.25 skew for italic. Families 1 to 3 always use the asset font, whose
      // own style decides what gets faked.
      int artificial_style = (style & (~tf.getStyle()));
      paint.setFakeBoldText((artificial_style & Typeface.BOLD) != 0);
      paint.setTextSkewX((artificial_style & Typeface.ITALIC) != 0 ? -.25f : 0);
      paint.setTypeface(tf);
      cachedStyle = style;
      cachedFamily = family;
      metrics_changed = true;
    }
    // Font metrics are fetched again only when the size or typeface changed; getAscent and
    // getDescent read them.
    if (metrics_changed)
      paint.getFontMetrics(fontMetrics);
    updateVerticalMetrics();
  }

  @Override
  public void setTextColor(long factor) {
    textColor = (int)factor | 0xff000000;
  }

  void drawChars(char[] data, int start, int length, float x, float y) {
    // No canvas check here; drawText tests for a null canvas before calling it.
    canvas.drawText(data, start, length, x, y, paint);
  }

  @Override
  public void drawText(char[] data, int start, int length, int x, int y) {
    if (canvas == null) {
      drawSkipped = true;
      return;
    }
    paint.setColor(textColor);
    if (orientation != 1)
      drawChars(data, start, length, scaleValue(x), scaleValue(y));
    else {
      float sx = scaleValue(x);
      MutableLong len = new MutableLong();
      len.value = length;
      MutableLong offs = new MutableLong();
      offs.value = start;
      // Draws each run at pixel position sx and advances sx by the run's width measured at the
      // size used for drawing, so runs of different sizes join without gaps.
      while (len.value > 0) {
        boolean lower = takeLowerRun(data, offs, len);
        int new_at = (int)offs.value;
        int new_len = new_at - start;
        if (lower) {
          float size = paint.getTextSize();
          paint.setTextSize(verticalTextSize);
          char[] value = toUpperCopy(data, start, new_len);
          canvas.drawText(value, 0, new_len, sx, scaleValue(y), paint);
          sx += paint.measureText(value, 0, new_len);
          paint.setTextSize(size);
        } else {
          drawChars(data, start, new_len, sx, scaleValue(y));
          sx += paint.measureText(data, start, new_len);
        }
        start = new_at;
      }
    }
  }

  @Override
  public void placeCaret(int x, int y, int height) {
    // just required by the interface
  }

  protected static char toUpperCase(char c) {
    int value = c;
    if (isLowerCase(c))
      value = (value - 'a') + 'A';
    return (char)value;
  }

  protected static char[] toUpperCopy(char[] data, int start, int length) {
    char[] result = new char[length];
    while (length > 0) {
      -- length;
      result[length] = toUpperCase(data[start + length]);
    }
    return result;
  }

  protected static boolean isLowerCase(char c) {
    return ('a' <= c && c <= 'z');
  }

  /**
   * Takes a run of lower or upper case characters from the input array of
   * characters. Returns true for lower case characters, or false otherwise.
   * Updates offset and length to point to the remaining unused characters in
   * the array. Only call this function if length is greater than 0.
   */
  protected static boolean takeLowerRun(char[] data, MutableLong at, MutableLong len) {
    // For example, data "abCD" with at 0 and len 4 returns true and leaves at 2 and len 2.
    int offs = (int)at.value;
    int limit = offs + (int)len.value;
    boolean lower = isLowerCase(data[offs++]);
    while (offs < limit && lower == isLowerCase(data[offs]))
      ++ offs;
    len.value -= (offs - at.value);
    at.value = offs;
    return lower;
  }

  public boolean isDrawSkipped() {
    return drawSkipped;
  }
  public float getFontScale() {
    return fontScale;
  }
  public void setFontScale(float scale) {
    // Resets all three cached values so the next selectFont rebuilds the size, the style and the
    // typeface.
    fontScale = scale;
    cachedTextSize = -1;
    cachedStyle = -1;
    cachedFamily = -1;
  }
}
