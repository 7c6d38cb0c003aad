/*
 * Lays out and paints a box whose only content is a bitmap, which the TextLayout looks up from the
 * element's attribute 4 and the box then caches. layout sizes the box from the bitmap and a scale
 * factor. measureExtent reports the unscaled bitmap width. paintBorder draws the bitmap at the
 * inner top-left after the base class has drawn borders and background. reset drops the cache, so
 * the next getImage call looks the bitmap up again.
 */
package com.fenlerel.drawing;

import com.fenlerel.MutableLong;

public class ImageBox extends LayoutBox {
    /**
     * Scale factors set by layout; paintBorder passes scaleX to drawImage, and both extents are
     * derived from scaleX.
     */
    float scaleX, scaleY;
    Bitmap2 image = null;


    protected ImageBox(HtmlNode element) {
        super(element);
    }


    public static ImageBox createImageBox(HtmlNode parm) {
       return new ImageBox(parm);
    }


    @Override
    void paintBorder(Rect2 rcBox, TextLayout layout) {
        super.paintBorder(rcBox, layout);

        layout.drawImage(getInnerLeft(), getInnerTop(),
                         getImage(layout), scaleX);

        if (layout.hasSpacing()) {
            int viewportTop = getAbsoluteTop();

            // The extra painting runs only when the offset sum from getAbsoluteTop lies in the
            // half-open range from getLeftInset to getRightInset.
            if (viewportTop >= layout.getLeftInset() && viewportTop < layout.getRightInset()) {
                CharFormat style = new CharFormat();
                applyStyleTo(style, 1536, layout);

                // Bits of this value choose a fill (4), a redraw of the bitmap over that fill (1)
                // and an outline (2), in that order, so the bitmap and outline stay above the
                // fill.
                int f = layout.getAscent();
                long paintFlags = layout.selectionHighlightColor(style.timestamp, style.background);

                if ((f & 4) != 0) {
                    layout.setLineColor(paintFlags);
                    layout.setFillColor(paintFlags);
                    layout.fillRect(left, top, right, bottom);
                }
                if ((f & 1) != 0)
                    layout.drawImage(getInnerLeft(), getInnerTop(),
                                     getImage(layout), scaleX);
                if ((f & 2) != 0) {
                    layout.setLineColor(paintFlags);
                    layout.drawLine(left, top, right, top);
                    layout.drawLine(left, bottom, right, bottom);
                    layout.drawLine(left, top, left, bottom);
                    layout.drawLine(right, top, right, bottom);
                }
            }
        }
    }


    @Override
    public boolean layout(TextLayout layout) {
        measure(layout);
        Bitmap2 image = getImage(layout);
        if (image != null) {
            boolean isHorizontal = layout.isComplex();

            // Starts at 1:1, so a box with no explicit size and isComplex false keeps the bitmap's
            // natural size.
            scaleX = scaleY = 1;

            CharFormat cf = element.getStyle();
            if (cf != null) {
                // explicit image height
                if ((cf.flags & 0x40000) != 0) {
                    scaleY = savedOffset * cf.limit / 10;
                    scaleY /= image.getHeight();
                    if ((cf.flags & 0x80000) == 0) scaleX = scaleY;
                    isHorizontal = false;
                }
                // explicit image width
                if ((cf.flags & 0x80000) != 0) {
                    scaleX = savedOffset * cf.extra / 10;
                    scaleX   /= image.getWidth();
                    if ((cf.flags & 0x40000) == 0) scaleY = scaleX;
                    isHorizontal = false;
                }
            }

            if (isHorizontal) {
                int width = getInnerWidth();
                // Shrinks to fit but never enlarges: inner width 200 and bitmap width 400 give 0.5
                // on both axes, while a 150-wide bitmap stays at 1.
                if (width < image.getWidth()) scaleX = scaleY = (float) width / image.getWidth();
            }

            // Rounds to nearest by adding 0.5 before truncating: height 301 at scale 0.5 gives
            // 150.5, then 151; updateHeight and updateWidth add the edge space.
            updateHeight((int)(image.getHeight() * scaleX + 0.5));
            updateWidth ((int)(image.getWidth()  * scaleX + 0.5));
        } else {
            updateHeight(0);
            updateWidth(0);
        }

        contentWidth = getElement().getNodeLength();

        return true;
    }


    @Override
    public void measureExtent(TextLayout layout, MutableLong min, MutableLong max) {
        super.measureExtent(layout, min, max);
        int width = getImage(layout) != null ? getImage(layout).getWidth() : 0;
        min.value += width;
        max.value += width;
    }


    @Override
    public void reset() {
        image = null;
    }


    Bitmap2 getImage(TextLayout layout) {
        if (image != null)
            return image;

        Bitmap2 image = null;
        // A lookup that throws stores null, so the next call tries again; a missing attribute
        // returns null without touching the cache.
        String fileName = getElement().getAttribute(4);
        if (fileName != null) {
            try {
                image = layout.lookupImage(fileName);
            } catch (Exception ignored) {
            }
            this.image = image;
        }
        return image;
    }
}
