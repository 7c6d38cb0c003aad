/*
 * Draws text, lines, rectangles and images through a GlyphRenderer. Document coordinates are
 * shifted into view coordinates by adding the viewport origin and subtracting the scroll offset,
 * both read from a TextView2. When the renderer reports that it cannot handle combining marks,
 * text is split at each mark in U+0300..U+036F. Measuring then skips the marks, and drawing
 * renders each run before painting a supported mark itself from a small bitmap placed over the
 * preceding character. begin and end bracket a drawing pass, and end may follow only a begin that
 * returned true. Image lookups go to an optional FontLookup listener.
 */
package com.fenlerel.drawing;

import com.fenlerel.util.Assert;

public class TextLayout {
    FontLookup listener;
    boolean started;
    GlyphRenderer backend;
    TextView2 metrics;
    /**
     * Kept in step with the backend by setScale.
     */
    float scale = 1.0f;

    /**
     * Monochrome bitmap of columns by rows pixels. Each rowBits entry is one row read from bit 7
     * downward, so at most eight columns can ever draw.
     */
    static final class DiacriticGlyph {
        public final int columns;
        public final int rows;
        public final short[] rowBits;

        DiacriticGlyph(int c, int r, short[] d) {
            columns = c;
            rows = r;
            rowBits = d;
        }
    }

    public TextLayout(GlyphRenderer backend, TextView2 metrics, FontLookup listener) {
        this.backend = backend;
        this.metrics = metrics;
        this.started = false;
        this.listener = listener;
    }

    public static int roundedProduct(int a, int b) {
        // Product divided by ten, rounded half up for non-negative values: 7 and 3 give 2, and 5
        // and 5 give 3.
        return (a * b + 5) / 10;
    }

    // Index of the next combining diacritical mark (U+0300..U+036F) from i, or the array length.
    static int nextCombining(char[] s, int i) {
        // Searches to the end of the whole array, not to any caller's limit. A start at or past
        // the end returns the length.
        int n = s.length;
        while (i < n) {
            char c = s[i];
            if (c < 768 || c > 879) {
                i++;
            } else {
                return i;
            }
        }
        return n;
    }

    public int charWidth(char ch) {
        return backend.charWidth(ch);
    }

    public int measureText(char[] text, int pos, int len) {
        // Without native mark support, each mark is left out of the sum and only the runs between
        // marks are measured.
        if (backend.handlesCombiningMarks()) {
            return backend.measureText(text, pos, len);
        }
        int width = 0;
        int start = pos;
        int mark = nextCombining(text, start);
        int end = pos + len;
        // Example: e, U+0301, x at pos 0 with len 3 measures "e", skips the mark at index 1, then
        // measures "x". A mark found at or beyond end stops the loop.
        while (mark < end) {
            width += backend.measureText(text, start, mark - start);
            start = mark + 1;
            mark = nextCombining(text, start);
        }
        return width + backend.measureText(text, start, end - start);
    }

    public long selectedTextColor(long value, long factor) {
        return backend.selectedTextColor(value, factor);
    }

    public Bitmap2 lookupImage(String name) {
        return this.listener != null ? this.listener.lookupImage(name) : null;
    }

    /**
     * Bitmaps for the marks that drawDiacritic supports, each drawn by drawGlyph at the offset its
     * place method sets.
     */
    public static final DiacriticGlyph GRAVE = new DiacriticGlyph(2, 2, new short[]{128, 64});
    public static final DiacriticGlyph ACUTE = new DiacriticGlyph(2, 2, new short[]{64, 128});
    public static final DiacriticGlyph TILDE = new DiacriticGlyph(6, 2, new short[]{100, 152});
    public static final DiacriticGlyph MACRON = new DiacriticGlyph(6, 1, new short[]{252});
    public static final DiacriticGlyph BREVE = new DiacriticGlyph(6, 3, new short[]{72, 72, 48});
    public static final DiacriticGlyph DOT_ABOVE = new DiacriticGlyph(1, 1, new short[]{128});
    public static final DiacriticGlyph DIAERESIS = new DiacriticGlyph(4, 1, new short[]{144});
    public static final DiacriticGlyph RING_ABOVE = new DiacriticGlyph(6, 3, new short[]{48, 72, 48});
    public static final DiacriticGlyph CARON = new DiacriticGlyph(5, 3, new short[]{136, 80, 32});
    public static final DiacriticGlyph DOT_BELOW = new DiacriticGlyph(1, 1, new short[]{128});
    public static final DiacriticGlyph CEDILLA = new DiacriticGlyph(6, 4, new short[]{32, 112, 8, 112});
    public static final DiacriticGlyph OGONEK = new DiacriticGlyph(6, 4, new short[]{32, 64, 72, 48});
    public static final DiacriticGlyph STROKE = new DiacriticGlyph(6, 1, new short[]{252});

    /**
     * Each place method writes into pos the offset from the anchor to the bitmap's top-left corner
     * and returns the bitmap. Marks above the letter sit glyphH above the anchor; for example, the
     * tilde at (-3, -glyphH) spans columns anchor-3 to anchor+2.
     */
    DiacriticGlyph placeGrave(int glyphH, Point2 pos) {
        pos.x = -1;
        pos.y = -glyphH;
        return GRAVE;
    }

    DiacriticGlyph placeAcute(int glyphH, Point2 pos) {
        pos.x = 0;
        pos.y = -glyphH;
        return ACUTE;
    }

    DiacriticGlyph placeTilde(int glyphH, Point2 pos) {
        pos.x = -3;
        pos.y = -glyphH;
        return TILDE;
    }

    DiacriticGlyph placeMacron(int glyphH, Point2 pos) {
        pos.x = -3;
        pos.y = -glyphH;
        return MACRON;
    }

    DiacriticGlyph placeBreve(int glyphH, Point2 pos) {
        pos.x = -3;
        pos.y = -glyphH;
        return BREVE;
    }

    DiacriticGlyph placeDotAbove(int glyphH, Point2 pos) {
        pos.x = 0;
        pos.y = -glyphH;
        return DOT_ABOVE;
    }

    DiacriticGlyph placeDiaeresis(int glyphH, Point2 pos) {
        pos.x = -2;
        pos.y = -glyphH;
        return DIAERESIS;
    }

    DiacriticGlyph placeRing(int glyphH, Point2 pos) {
        pos.x = -3;
        pos.y = -glyphH;
        return RING_ABOVE;
    }

    DiacriticGlyph placeCaron(int glyphH, Point2 pos) {
        pos.x = -2;
        pos.y = -glyphH;
        return CARON;
    }

    DiacriticGlyph placeDotBelow(int glyphH, Point2 pos) {
        pos.x = 0;
        // Drawn two rows below the anchor instead of above it, and independent of glyphH.
        pos.y = 2;
        return DOT_BELOW;
    }

    DiacriticGlyph placeCedilla(int glyphH, Point2 pos) {
        pos.x = -3;
        // Starts on the anchor row, so its rows extend downward.
        pos.y = 0;
        return CEDILLA;
    }

    DiacriticGlyph placeOgonek(int glyphH, Point2 pos) {
        pos.x = -3;
        pos.y = 0;
        return OGONEK;
    }

    DiacriticGlyph placeStroke(int glyphH, Point2 pos) {
        pos.x = -3;
        // Raised by half of glyphH; for example, glyphH 11 gives an offset of -5.
        pos.y = -(glyphH / 2);
        return STROKE;
    }

    void setScale(float scale) {
        this.scale = scale;
        // The backend gets the same scale so its measurements match what getScale reports.
        backend.setScale(scale);
    }

    void drawDiacritic(int x, int y, char ch) {
        DiacriticGlyph glyph;
        int ascent = backend.getAscent();
        int descent = backend.getDescent();
        // The height that marks above the letter are raised by is the backend's ascent minus its
        // descent.
        int glyphH = ascent - descent;

        Point2 pos = new Point2();
        switch (ch) {
            case 768: glyph = placeGrave(glyphH, pos); break;
            case 769: glyph = placeAcute(glyphH, pos); break;
            case 771: glyph = placeTilde(glyphH, pos); break;
            case 772: glyph = placeMacron(glyphH, pos); break;
            case 774: glyph = placeBreve(glyphH, pos); break;
            case 775: glyph = placeDotAbove(glyphH, pos); break;
            case 776: glyph = placeDiaeresis(glyphH, pos); break;
            case 778: glyph = placeRing(glyphH, pos); break;
            case 780: glyph = placeCaron(glyphH, pos); break;
            case 803: glyph = placeDotBelow(glyphH, pos); break;
            case 807: glyph = placeCedilla(glyphH, pos); break;
            case 808: glyph = placeOgonek(glyphH, pos); break;
            case 821: glyph = placeStroke(glyphH, pos); break;
            default:
                // Marks in the combining range without a case here, such as U+0302, fail the
                // assertion and draw nothing if it returns.
                Assert.check(false);
                return;
        }
        drawGlyph(x + pos.x, y + pos.y, glyph);
    }

    public void fillRect(int x2, int y2, int x, int y) {
        // Document-to-view shift: the viewport origin minus the scroll. Example: viewport x 10,
        // scroll x 30 and document x 50 land at 30.
        int ox = this.metrics.getViewportX() - this.metrics.getScrollX();
        int oy = this.metrics.getViewportY() - this.metrics.getScrollY();
        backend.fillRect(x2 + ox, y2 + oy, x + ox, y + oy);
    }

    public void drawImage(int x, int y, Bitmap2 bmp, float scale) {
        // A null bitmap, such as lookupImage returns when no listener is set, is skipped.
        if (bmp != null) {
            int ox = this.metrics.getViewportX() - this.metrics.getScrollX();
            int oy = this.metrics.getViewportY() - this.metrics.getScrollY();
            backend.drawImage(x + ox, y + oy, bmp, scale);
        }
    }

    // Draws a glyph bitmap pixel by pixel; each row is a bit mask starting at bit 7.
    void drawGlyph(int x, int y, DiacriticGlyph glyph) {
        for (int i = 0; i < glyph.rows; i++) {
            // Each row restarts at column x with mask 128, and y moves down one pixel per row.
            int cx = x;
            int mask = 128;
            int j = 0;
            while (j < glyph.columns) {
                if ((glyph.rowBits[i] & mask) != 0) {
                    backend.setPixel(cx, y);
                }
                cx++;
                j++;
                mask >>= 1;
            }
            y++;
        }
    }

    public void setLineColor(long flags) {
        backend.setLineColor(flags);
    }

    public void setListener(FontLookup listener) {
        this.listener = listener;
    }

    public void setFlag(boolean v) {
        // Only stored here and read back by getFlag.
        this.zhBreakAtClosePunct = v;
    }

    public void drawText(char[] chars, int pos, int count, int x, int y) {
        if (chars == null) {
            return;
        }
        int ox = this.metrics.getViewportX() - this.metrics.getScrollX();
        int oy = this.metrics.getViewportY() - this.metrics.getScrollY();
        GlyphRenderer backend;
        int ax;
        int ay;
        if (this.backend.handlesCombiningMarks()) {
            backend = this.backend;
            ax = x + ox;
            ay = y + oy;
        } else {
            // The backend cannot draw marks, so each run before a mark is drawn and ox advances by
            // that run's width. Then drawDiacritic paints the mark.
            int start = pos;
            int end = nextCombining(chars, start);
            int lim = pos + count;
            while (end < lim) {
                this.backend.drawText(chars, start, end - start, x + ox, y + oy);
                ox += this.backend.measureText(chars, start, end - start);
                int spacing;
                if (end != start) {
                    // The anchor sits half the preceding character's width, rounded up, left of
                    // the run end; a width of 7 puts it 4 pixels left.
                    spacing = this.backend.charWidth(chars[end - 1]);
                } else {
                    // A mark right at start, either a leading mark or the second of two marks in a
                    // row, has no preceding character, so the width comes from a third of the
                    // ascent.
                    Assert.check(false);
                    spacing = this.backend.getAscent() / 3;
                }
                drawDiacritic(x + ox - (spacing + 1) / 2, y + oy, chars[end]);
                start = end + 1;
                end = nextCombining(chars, start);
            }
            backend = this.backend;
            // The text after the last mark becomes the final run, drawn by the shared call below
            // at the advanced x. count is zero when the text ends with a mark.
            pos = start;
            ax = x + ox;
            ay = y + oy;
            count = lim - start;
        }
        backend.drawText(chars, pos, count, ax, ay);
    }

    public boolean getFlag() {
        return this.zhBreakAtClosePunct;
    }

    public int getAscent() {
        return backend.getImageHighlightMode();
    }

    public long selectionHighlightColor(long value, long factor) {
        return backend.selectionHighlightColor(value, factor);
    }

    public void drawLine(int x2, int y2, int x, int y) {
        int ox = this.metrics.getViewportX() - this.metrics.getScrollX();
        int oy = this.metrics.getViewportY() - this.metrics.getScrollY();
        backend.drawLine(x2 + ox, y2 + oy, x + ox, y + oy);
    }

    public void setTextColor(long flags) {
        backend.setTextColor(flags);
    }

    public void selectFont(int x2, int y2, int x, int y) {
        // Unlike the other drawing calls, this passes coordinates to the backend without the
        // scroll shift.
        backend.selectFont(x2, y2, x, y);
    }

    public void setFillColor(long mode) {
        backend.setFillColor(mode);
    }

    public CharFormat getStyle() {
        return this.metrics.getPadding();
    }

    public int getSize() {
        return backend.getAscent();
    }

    public int getHeight() {
        return backend.getDescent();
    }

    public boolean begin() {
        // A nested begin returns false without calling the backend again, so only a caller that
        // got true should call end.
        if (this.started) {
            return false;
        }
        backend.begin();
        this.started = true;
        return true;
    }

    public void end() {
        Assert.check(this.started);
        backend.end();
        this.started = false;
    }

    public boolean isComplex() {
        return backend.isComplex();
    }

    int getLeftInset() {
        // Both insets come from the metrics selection: selectionStart 4 and selectionLength 3 give
        // a left inset of 4 and a right inset of 7.
        return this.metrics.selectionStart();
    }

    int getRightInset() {
        return this.metrics.selectionStart() + this.metrics.selectionLength();
    }

    boolean hasSpacing() {
        // True exactly when that selection length is non-zero.
        return this.metrics.selectionLength() != 0;
    }

    boolean isKerned() {
        return backend.isKerned();
    }

    float getScale() {
        return this.scale;
    }

    private boolean zhBreakAtClosePunct;
}
