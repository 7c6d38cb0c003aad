package com.fenlerel.drawing;

/**
 * Drawing surface of the layout engine. TextLayout and TextView2 measure and paint through it in
 * layout units; colours are 0xRRGGBB values.
 */
public interface GlyphRenderer {
    // Line height (ascent plus descent) of the selected font.
    int getAscent();

    int getDescent();

    // How a selected image is highlighted: 1 draws it again, 2 outlines it, 4 fills its box.
    int getImageHighlightMode();

    int charWidth(char ch);

    int measureText(char[] text, int start, int length);

    // y is the baseline.
    void drawText(char[] text, int start, int length, int x, int y);

    // Filled rectangle in the fill colour.
    void fillRect(int left, int top, int right, int bottom);

    // Line from (x0, y0) to (x1, y1) in the line colour.
    void drawLine(int x0, int y0, int x1, int y1);

    void setPixel(int x, int y);

    void drawImage(int x, int y, Bitmap2 image, float scale);

    // Line colour.
    void setLineColor(long color);

    // Fill colour.
    void setFillColor(long color);

    // Text colour.
    void setTextColor(long color);

    // Selects the font: family, size code, attributes (bit 2 bold, bit 4 italic) and variant.
    void selectFont(int family, int size, int attr, int variant);

    // Text colour of selected text over the given colours.
    long selectedTextColor(long foreground, long background);

    // Highlight colour of the selection over the given colours.
    long selectionHighlightColor(long foreground, long background);

    void setScale(float scale);

    void setZoom(float zoom);

    // A batch of drawing calls runs between begin and end.
    void begin();

    void end();

    boolean handlesCombiningMarks();

    boolean isComplex();

    boolean isKerned();

    void clipRect(int left, int top, int right, int bottom);

    void invalidateRect(int left, int top, int right, int bottom);

    void placeCaret(int x, int y, int height);
}
