/*
 * Builds the box tree that mirrors HtmlNode elements, lays it out, measures and paints it, and
 * maps points and character offsets back to elements. A box's left/top/right/bottom is its outer
 * rectangle. The edge space from margins, borders and padding, counted when their style flags are
 * set, separates that rectangle from the inner one that children fill. layout stacks children
 * vertically at the inner width, then grows the box to the widest child and the summed heights.
 * measure must run before scaleToPixels, because measure stores the factor that converts style
 * units to pixels.
 */
package com.fenlerel.drawing;

import com.fenlerel.MutableLong;
import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.viewer.ThemeActivity;

public class LayoutBox {
    /**
     * Factor taken from layout.getSize(), stored by measure and used by scaleToPixels; it is 0
     * until measure runs.
     */
    int savedOffset;
    public int top, left, bottom, right;
    /**
     * Counts offsets, not pixels: layout sets it to the element's node length plus each child's
     * contentWidth, and hitTestX, findElementAt and getPositionAt walk it.
     */
    int contentWidth;
    LayoutBox parent;
    LayoutBox firstChild;
    LayoutBox lastChild;
    LayoutBox prevSibling;
    LayoutBox nextSibling;
    HtmlNode element;

    protected LayoutBox(HtmlNode element) {
        this.element = element;
        this.bottom = right = left = top = 0;
        savedOffset = 0;
    }


    public void reset() {
        LayoutBox next;
        for (LayoutBox parm = firstChild; parm != null; parm = next) {
            // next is read before the recursive reset because reset clears the child's
            // nextSibling.
            next = parm.nextSibling;
            parm.reset();
        }
        parent = firstChild = lastChild = prevSibling = nextSibling = null;
        element = null;
    }

    // Horizontal space taken by margins (flag 2), borders (flag 8) and padding (flag 0x4000).
    protected long computeEdgeSpace(TextLayout layout) {
        // Called first so that scaleToPixels uses this box's current factor.
        measure(layout);

        long width = 0;
        CharFormat style = element.getStyle();
        if (style != null) {
            if ((style.flags & 2) != 0) {
                width += scaleToPixels(style.leftMargin);
                width += scaleToPixels(style.rightMargin);
            }
            if ((style.flags & 8) != 0) {
                Assert.check(style.borderLeft <= 3);
                width += style.borderLeft;
                Assert.check(style.borderRight <= 3);
                width += style.borderRight;
            }
            if ((style.flags & 0x4000) != 0) {
                width += scaleToPixels(style.spaceBefore);
                width += scaleToPixels(style.spaceAfter);
            }
        }
        // Negative margins can make the sum negative, so it is floored at 0.
        if (width < 0) width = 0;
        return width;
    }


    public boolean layout(TextLayout layout) {
        measure(layout);

        LayoutBox parm = firstChild;
        // Each child gets the inner width and is placed directly below the previous one; its old
        // height is kept until its own layout updates it.
        int width = getInnerWidth(), left = getInnerLeft(), top = getInnerTop(), total = 0, index = 0;
        int maxWidth = width;

        contentWidth = getElement().getNodeLength();

        for (; parm != null; parm = parm.nextSibling) {
            parm.setSize(left, top + total);
            parm.setExtent(width, parm.getHeight());
            // list items are numbered in order among their siblings
            if (parm.getElement().getType() == 9)
                ((ListItemBox) parm).setIndex(index++);
            // A failing child aborts at once and leaves the later siblings at their old positions.
            if (!parm.layout(layout))
                return false;
            total += parm.getHeight();
            if (maxWidth < parm.getWidth())
                maxWidth = parm.getWidth();
            // For example, node length 3 with children of 5 and 7 gives a contentWidth of 15.
            contentWidth += parm.getContentWidth();
        }

        // maxWidth starts at the inner width, so the box never narrows below it; updateWidth and
        // updateHeight then add the edge space back.
        updateWidth(maxWidth);
        updateHeight(total);

        return true;
   }


    public void setExtent(int width, int height) {
        right = left + width;
        bottom = top + height;
    }


    /**
     * Turns an inner width into the outer width: with margins scaling to 4 each, borders of 1 each
     * and padding of 2 each, 100 becomes 114, and the height is kept.
     */
    public void updateWidth(int width) {
        CharFormat style = element.getStyle();
        if (style != null) {
            if ((style.flags & 2) != 0)
                width += scaleToPixels(style.leftMargin)
                      +  scaleToPixels(style.rightMargin);
            if ((style.flags & 8) != 0) {
                Assert.check(style.borderLeft <= 3);
                Assert.check(style.borderRight <= 3);
                width += style.borderLeft + style.borderRight;
            }
            if ((style.flags & 0x4000) != 0)
                width += scaleToPixels(style.spaceBefore)
                      +  scaleToPixels(style.spaceAfter);
        }
        setExtent(width, getHeight());
    }


    /**
     * Same as updateWidth but vertical, with firstLine and lineCount serving as the padding pair.
     */
    public void updateHeight(int height) {
        CharFormat style = element.getStyle();
        if (style != null) {
            if ((style.flags & 2) != 0)
                height += scaleToPixels(style.topMargin)
                       +  scaleToPixels(style.bottomMargin);
            if ((style.flags & 8) != 0) {
                Assert.check(style.borderTop    <= 3);
                Assert.check(style.borderBottom <= 3);
                height += style.borderTop + style.borderBottom;
            }
            if ((style.flags & 0x4000) != 0)
                height += scaleToPixels(style.firstLine)
                       +  scaleToPixels(style.lineCount);
        }
        setExtent(getWidth(), height);
    }


    public void setSize(int left, int top) {
        // The size is read before left and top change, so the move keeps width and height.
        int width = getWidth(), height = getHeight();
        this.left = left;
        this.top  = top;
        setExtent(width, height);
    }


    public void measureExtent(TextLayout layout, MutableLong min, MutableLong max) {
        measure(layout);

        // Children stack vertically, so the box needs the largest child minimum and the largest
        // child maximum, not their sums; the edge space is added once afterwards.
        min.value = max.value = 0;

        MutableLong childMin = new MutableLong(), childMax = new MutableLong();
        LayoutBox parm = firstChild;
        for (; parm != null; parm = parm.nextSibling) {
            parm.measureExtent(layout, childMin, childMax);
            if (min.value < childMin.value) min.value = childMin.value;
            if (max.value < childMax.value) max.value = childMax.value;
        }

        long extra = computeEdgeSpace(layout);

        min.value += extra;
        max.value += extra;
    }


    public void appendChild(LayoutBox child) {
        // A box can have only one parent; siblings form a doubly linked list with lastChild as its
        // tail.
        Assert.check(child.parent == null);
        child.parent = this;
        if (firstChild == null)
            firstChild = child;
        else {
            child.prevSibling = lastChild;
            lastChild.nextSibling = child;
        }
        lastChild = child;
     }


    static boolean hasMarkerElement(LayoutBox parm) {
       // Type 13 is the element type that LayoutBuilder turns into an ImageBox.
       return parm.getElement() != null && parm.getElement().getType() == 13;
    }


    /**
     * Pre-order successor: the first child, else the next sibling of this box or of its nearest
     * ancestor that has one, else null.
     */
    public LayoutBox nextInTree() {
       if (getFirstChild() != null)
          return getFirstChild();
       LayoutBox parm;
       for (parm = this; parm != null; parm = parm.getParent()) {
          if (parm.getNextSibling() != null) {
             parm = parm.getNextSibling();
             break;
          }
       }
       return parm;
    }


    /**
     * Walks backward in pre-order. From each previous sibling it descends to the last descendant,
     * stopping before a last child with a type-13 element. It returns the first candidate that
     * shares horizontal extent with this box and ends at or above this box's top. With no previous
     * sibling it climbs to the parent and continues from there, but the parent itself is never
     * tested.
     */
    public LayoutBox findOverlappingSibling() {
        LayoutBox parm = this;
        do {
           if (parm.getPrevSibling() != null) {
              parm = parm.getPrevSibling();
              while (parm.getLastChild() != null && !hasMarkerElement(parm.getLastChild()))
                 parm = parm.getLastChild();

              if (this.right > parm.left && parm.right > this.left && top >= parm.bottom)
                 return parm;
           } else parm = parm.getParent();
        } while (parm != null);
        return null;
    }


    /**
     * Mirror of findOverlappingSibling going forward: it descends into first children of next
     * siblings and accepts one that shares horizontal extent and starts at or below this box's
     * bottom.
     */
    public LayoutBox findOverlappingPrev() {
        LayoutBox parm = this;
        do {
           if (parm.getNextSibling() != null) {
              parm = parm.getNextSibling();
              while (parm.getFirstChild() != null && !hasMarkerElement(parm.getFirstChild()))
                 parm = parm.getFirstChild();

              if (parm.right > left && this.right > parm.left && bottom <= parm.top)
                 return parm;
           } else parm = parm.getParent();
        }  while (parm != null);
        return null;
    }


    public void paint(Rect2 rcBox, TextLayout layout) {
        // The clip shrinks at every level, so each child is clipped to its own rectangle and to
        // every ancestor's; an empty intersection skips the whole subtree, and the border is
        // painted before the children so they draw over it.
        rcBox = rcBox.intersect(left, top, right, bottom);
        if (rcBox.width() == 0 || rcBox.height() == 0) return;

        paintBorder(rcBox, layout);

        LayoutBox child = firstChild;
        for (; child != null; child = child.nextSibling)
            child.paint(rcBox, layout);
    }

    // Draws the borders inside the margins, then fills the background inside the borders.
    void paintBorder(Rect2 rcBox, TextLayout layout) {
        CharFormat style = element.getStyle();
        if (style != null) {
            int left   = this.left   + scaleToPixels(style.leftMargin);
            int top    = this.top    + scaleToPixels(style.topMargin);
            int right  = this.right  - scaleToPixels(style.rightMargin);
            int bottom = this.bottom - scaleToPixels(style.bottomMargin);
            int innerLeft, innerRight;
            // Left and right strips span the full height between the margins. Top and bottom
            // strips span the full width, and top and bottom then shrink so the background does
            // not cover them. Only the background fill is clipped to rcBox.
            if ((style.flags & 8) != 0) {
                layout.setLineColor(style.borderColor);
                layout.setFillColor(style.borderColor);
                if (style.borderLeft != 0) {
                    innerLeft = style.borderLeft + left;
                    layout.fillRect(left, top, innerLeft, bottom);
                } else {
                    innerLeft = left;
                }
                if (style.borderRight != 0) {
                    innerRight = right - style.borderRight;
                    layout.fillRect(innerRight, top, right, bottom);
                } else {
                    innerRight = right;
                }
                if (style.borderTop != 0) {
                    int innerTop = style.borderTop + top;
                    layout.fillRect(left, top, right, innerTop);
                    top = innerTop;
                }
                if (style.borderBottom != 0) {
                    int innerBottom = bottom - style.borderBottom;
                    layout.fillRect(left, innerBottom, right, bottom);
                    bottom = innerBottom;
                }
            } else {
                innerLeft  = left;
                innerRight = right;
            }
            if ((style.flags & 0x400) != 0) {
                // The color passes through ThemeActivity.invertColor with the layout's flag before
                // use.
                long color = ThemeActivity.invertColor(layout.getFlag(), style.background);
                layout.setLineColor(color);
                layout.setFillColor(color);
                Rect2 fill = rcBox.intersect(innerLeft, top, innerRight, bottom);
                layout.fillRect(fill.left, fill.top, fill.right, fill.bottom);
            }
        }
    }


    void measure(TextLayout layout) {
        CharFormat format = new CharFormat();
        // The element's style is rendered first and the layout's style is then merged under the
        // same mask; layout.getSize(), read after the font is selected, becomes savedOffset.
        applyStyleTo(format, 69840, layout);
        layout.selectFont(format.indent, format.align, format.keepFlags, format.tabStop);

        savedOffset = layout.getSize();
    }


    public static void applyStyle(HtmlNode element, CharFormat cf, int mask, TextLayout layout) {
        element.renderStyle(cf, mask);
        cf.mergeFrom(layout.getStyle(), mask);
    }


    public void applyStyleTo(CharFormat cf, int mask, TextLayout layout) {
        getElement().renderStyle(cf, mask);
        cf.mergeFrom(layout.getStyle(), mask);
    }


    public int scaleToPixels(int value) {
        // The result depends on the most recent measure call on this box.
        return TextLayout.roundedProduct(value, savedOffset);
    }

    public int getWidth()                         { return right - left;     }
    public int getHeight()                        { return bottom - top;     }


    public int getInnerLeft() {
        int left = this.left;
        CharFormat style = element.getStyle();
        if (style != null) {
            if ((style.flags & 2) != 0)
                left += scaleToPixels(style.leftMargin);
            if ((style.flags & 8) != 0) {
                Assert.check(style.borderLeft <= 3);
                left += style.borderLeft;
            }
            if ((style.flags & 0x4000) != 0)
                left += scaleToPixels(style.spaceBefore);
        }
        return left;
    }


    public int getInnerTop() {
        int top = this.top;
        CharFormat style = element.getStyle();
        if (style != null) {
            if ((style.flags & 2) != 0)
                top += scaleToPixels(style.topMargin);
            if ((style.flags & 8) != 0) {
                Assert.check(style.borderTop <= 3);
                top += style.borderTop;
            }
            if ((style.flags & 0x4000) != 0)
                top += scaleToPixels(style.firstLine);
        }
        return top;
    }


    public int getInnerWidth() {
        int width = getWidth();
        CharFormat style = element.getStyle();
        if (style != null) {
            if ((style.flags & 2) != 0)
                width -= scaleToPixels(style.leftMargin)
                      +  scaleToPixels(style.rightMargin);
            if ((style.flags & 8) != 0) {
                Assert.check(style.borderLeft <= 3);
                Assert.check(style.borderRight <= 3);
                width -= style.borderLeft + style.borderRight;
            }
            if ((style.flags & 0x4000) != 0)
                width -= scaleToPixels(style.spaceBefore)
                      +  scaleToPixels(style.spaceAfter);
        }
        // Clamped to 0 when the edges are larger than the box.
        if (width < 0) width = 0;
        return width;
    }


    public int getInnerHeight() {
        int height = getHeight();
        CharFormat style = element.getStyle();
        if (style != null) {
            if ((style.flags & 2) != 0)
                height -= scaleToPixels(style.topMargin)
                       +  scaleToPixels(style.bottomMargin);
            if ((style.flags & 8) != 0) {
                Assert.check(style.borderTop    <= 3);
                Assert.check(style.borderBottom <= 3);
                height -= style.borderTop + style.borderBottom;
            }
            if ((style.flags & 0x4000) != 0)
                height -= scaleToPixels(style.firstLine)
                       +  scaleToPixels(style.lineCount);
        }
        if (height < 0) height = 0;
        return height;
    }


    public int heightFor(int width) {
        Assert.check(false);
        return getInnerHeight();
    }


    public int widthFor(int height) {
        Assert.check(false);
        return getContentWidth();
    }


    /**
     * Scans this box and its following siblings for one whose top..bottom range includes the given
     * y (inclusive), then repeats among that box's children; the last match is the deepest. For
     * siblings spanning 0..10 and 10..20, y = 10 picks the first, because the scan descends into
     * it before trying the second.
     */
    public LayoutBox findDeepestAt(int top) {
        LayoutBox sibling, result = null;
        for (sibling = this; sibling != null;) {
            if (sibling.top <= top && top <= sibling.bottom) {
                result = sibling;
                sibling = sibling.getFirstChild();
            } else
                sibling = sibling.getNextSibling();
        }
        return result;
    }


    /**
     * Filled by hitTest with the element of the box that was hit and offset 0.
     */
    static public class HitResult {
        HtmlNode element;
        int offset;
    }


    public LayoutBox hitTest(TextLayout layout, int x, int y, HitResult result, boolean exclusive) {
        // In exclusive mode a point outside the inner rectangle (edges inclusive) misses.
        if (exclusive) {
            if (x < getInnerLeft()               ||
                x > getInnerLeft() + getInnerWidth() ||
                y < getInnerTop()               ||
                y > getInnerTop() + getInnerHeight())
                return null;
        }
        // The first child whose outer rectangle holds the point wins, and its result, including
        // null, is returned as is.
        for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.containsPoint(x, y))
                return child.hitTest(layout, x, y, result, exclusive);
        }
        result.element = getElement();
        result.offset  = 0;
        return this;
    }


    public boolean containsPoint(int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }


    /**
     * Maps an offset to the deepest box that owns it, trying children before the box's own part.
     * With contentWidth 15 and children of 5 and 7, offset 6 goes to the second child as 1, and
     * offset 13 returns this box with newOffset 1. An offset at or beyond contentWidth gives null.
     */
    public LayoutBox hitTestX(int offset, MutableLong newOffset) {
        if (getContentWidth() <= offset) return null;
        LayoutBox child = getFirstChild();
        while (child != null) {
            if (offset < child.getContentWidth())
                return child.hitTestX(offset, newOffset);
            offset -= child.getContentWidth();
            child   = child.getNextSibling();
        }
        newOffset.value = offset;
        return this;
    }


    /**
     * Returns an offset sum, not pixels: the parent's value plus the offsets before this box
     * within the parent. If the parent's contentWidth equals its children's sum, the preceding
     * siblings' contentWidth values are summed. Otherwise node lengths are summed along
     * getNextNode from the parent's element up to this box's element. The root returns 0.
     */
    public int getAbsoluteTop() {
       LayoutBox p = getParent();
       if (p == null) return 0;

       LayoutBox child = p.getFirstChild();
       int contentSum = 0;
       // A do-while is enough because p is this box's parent and so has at least one child.
       do {
          contentSum += child.getContentWidth();
          child = child.getNextSibling();
       } while (child != null);

       int parentChildrenSum = 0, nodeSum = 0;

       if (p.getContentWidth() == contentSum) {
          for (child = p.getFirstChild(); child != this; child = child.getNextSibling())
             parentChildrenSum += child.getContentWidth();
          nodeSum = parentChildrenSum;
       } else {
          nodeSum = 0;
          for (HtmlNode wrapper = p.getElement(); wrapper != getElement(); wrapper = wrapper.getNextNode())
             nodeSum += wrapper.getNodeLength();
       }
       return p.getAbsoluteTop() + nodeSum;
    }


    public int getContentWidth() {
       return contentWidth;
    }


    public HtmlNode getElement() {
       return element;
    }


    public int getBaseOffset() {
        return 0;
    }


    public LayoutBox getLastChild() {
       return lastChild;
    }


    public static LayoutBox createBox(HtmlNode element) {
       return new LayoutBox(element);
    }


    /**
     * Pre-order successor of wrapper that stays inside document; past the last node of that
     * subtree, climbing reaches document and null is returned.
     */
    public static HtmlNode findNextElement(HtmlNode wrapper, HtmlNode document) {
       if (wrapper.getFirstChild() == null) {
          for (;;) {
             if (wrapper == document) break;
             if (wrapper.getNextSibling() != null) {
                wrapper = wrapper.getNextSibling();
                break;
             }
             wrapper = wrapper.getParent();
          }

       } else
          wrapper = wrapper.getFirstChild();

       return wrapper == document ? null : wrapper;
    }


    /**
     * hitTestX finds the box and the offset left in it. That offset is then spent across the box's
     * element and the elements after it in pre-order, bounded by the element from getDocument. The
     * element that still holds the offset is returned, and the offset within it goes into
     * newOffset.
     */
    public HtmlNode findElementAt(int offset, MutableLong newOffset) {
       HtmlNode document = getDocument();

       MutableLong childOffset = new MutableLong(offset);
       LayoutBox result = hitTestX(offset, childOffset);

       if (result == null) return null;

       offset = (int) childOffset.value;
       for (HtmlNode search = result.getElement(); search != null; search = findNextElement(search, document))
          if (offset < search.getNodeLength()) {
             newOffset.value = offset;
             return search;
          } else
             offset -= search.getNodeLength();

       return null;
    }

    // Element of the nearest box following this one (or an ancestor); it bounds the elements of this box.
    public HtmlNode getDocument() {
       LayoutBox parm = this;
       do {
          if (parm.getNextSibling() != null)
             return parm.getNextSibling().element;
          parm = parm.getParent();
       } while (parm != null);
       return null;
    }


    public LayoutBox getParent() {
       return parent;
    }


    public LayoutBox getPrevSibling() {
       return prevSibling;
    }


    public LayoutBox getNextSibling() {
       return nextSibling;
    }


    public LayoutBox getFirstChild() {
       return firstChild;
    }


    /**
     * Offsets inside the elements from this box's element up to its first child's element map to
     * the box's top-left. Later offsets go to the child whose contentWidth holds them, and an
     * offset past all children maps to the inner bottom-right corner.
     */
    public Point2 getPositionAt(TextLayout layout, int offset) {
       LayoutBox child = getFirstChild();
       if (child == null) return new Point2(left, top);

       for (HtmlNode wrapper = getElement(); wrapper != child.getElement(); wrapper = wrapper.getNextNode())
          if (offset < wrapper.getNodeLength())
             return new Point2(left, top);
          else
             offset -= wrapper.getNodeLength();

       do {
          if (child.getContentWidth() > offset)
             return child.getPositionAt(layout, offset);
          offset -= child.getContentWidth();
          child   = child.getNextSibling();
       } while (child != null);

       return new Point2(getInnerLeft() + getInnerWidth(), getInnerTop() + getInnerHeight());
    }
}
