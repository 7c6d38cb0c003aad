/*
 * Lays out and paints a list item: a marker column holding either bulletChars or the number index
 * + 1 followed by ". ", with the children placed past it. The indent is (depth + 1) marker widths.
 * countListItems supplies the depth by counting ancestor elements of type 8, and measureNumber
 * supplies the width. The marker is drawn depth widths in, so with depth 1 and width 20 it starts
 * at inner left + 20 and the children at inner left + 40. A pageCount of 0 in the style selects
 * bulletChars.
 */
package com.fenlerel.drawing;

import com.fenlerel.MutableLong;
import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.viewer.ThemeActivity;

public class ListItemBox extends LayoutBox {
   /**
    * measureNumber measures a slice of this template: the last 4 chars for shown numbers below 100,
    * the last 5 below 1000, all 7 otherwise.
    */
   static final char[] numberTemplate = "00000. ".toCharArray();
   static final char[] bulletChars    = "\u2022 ".toCharArray();
   /**
    * Zero-based position among list-item siblings, set by the parent's layout before this box's
    * layout runs.
    */
   int index;


   protected ListItemBox(HtmlNode element) {
      super(element);
   }


   public static ListItemBox createListItem(HtmlNode parm) {
      return new ListItemBox(parm);
   }


   @Override
   void paintBorder(Rect2 rcBox, TextLayout layout) {
      super.paintBorder(rcBox, layout);
      CharFormat format = new CharFormat();
      applyStyleTo(format, 103120, layout);
      Assert.check((format.flags & 0x200) != 0);
      layout.setTextColor(ThemeActivity.invertColor(layout.getFlag(), format.timestamp));

      layout.selectFont(format.indent, format.align, format.keepFlags, format.tabStop);

      // measureNumber reselects the font from its own style mask, and that selection stays in
      // effect for measureText and drawText below. baseLine puts the text getSize() minus
      // getHeight() below the inner top.
      int left = getInnerLeft(), top  = getInnerTop(), leftOffset =
               measureNumber(layout), size = countListItems() * leftOffset, baseLine = layout.getSize() -
               layout.getHeight();

      left += size;
      top += baseLine;

      char[] buffer;
      int charsLength;

      if (format.pageCount == 0) {
         buffer      = bulletChars;
         charsLength = bulletChars.length;
      } else {
         StringBuffer writer = new StringBuffer(". ".length() + 5);
         writer.append(index + 1);
         writer.append(". ");
         buffer = new char[writer.length()];
         writer.getChars(0, writer.length(), buffer, 0);
         charsLength = buffer.length;
         // right-align the number within the marker column
         left += leftOffset - layout.measureText(buffer, 0, charsLength);
      }

      layout.drawText(buffer, 0, charsLength, left, top);
   }


   int measureNumber(TextLayout layout) {
      CharFormat format = new CharFormat();
      applyStyleTo(format, 102608, layout);
      layout.selectFont(format.indent, format.align, format.keepFlags, format.tabStop);

      if (format.pageCount == 0) return layout.measureText(bulletChars, 0, bulletChars.length);

      // index + 1 is the number shown, so index 99 shows 100 and is measured with the wider slice.
      if (index + 1 < 100)
         return layout.measureText(numberTemplate, 3, numberTemplate.length - 3);

      if (index + 1 < 1000)
         return layout.measureText(numberTemplate, 2, numberTemplate.length - 2);

      return layout.measureText(numberTemplate, 0, numberTemplate.length);
   }


   public void setIndex(int parm) {
      index = parm;
   }


   int countListItems() {
      int result = 0;
      for (HtmlNode wrapper = getElement(); wrapper != null; wrapper = wrapper.getParent())
         if (wrapper.getType() == 8)
            result++;

      return result;
   }


   @Override
   public void measureExtent(TextLayout layout, MutableLong min, MutableLong max) {
      super.measureExtent(layout, min, max);
      // Adds the full indent of depth + 1 marker widths to both bounds.
      long mh = (countListItems() + 1) * measureNumber(layout);
      min.value += mh;
      max.value += mh;
   }


   @Override
   public boolean layout(TextLayout layout) {
      measure(layout);

      MutableLong min = new MutableLong(0), max = new MutableLong(0);
      measureExtent(layout, min, max);

      LayoutBox child = getFirstChild();
      int indent = (countListItems() + 1) * measureNumber(layout), width = getInnerWidth();
      // If the inner width plus edge space is below the minimum extent, the inner width grows to
      // that minimum less the edge space, so the indent and the widest child minimum still fit.
      if ((width + computeEdgeSpace(layout)) < min.value)
         width = (int) (min.value - computeEdgeSpace(layout));
      contentWidth = getElement().getNodeLength();

      int left = getInnerLeft(), top = getInnerTop(), total = 0;
      for (; child != null; child = child.getNextSibling()) {
         child.setSize(left + indent, top + total);
         child.setExtent(width - indent, child.getHeight());
         if (!child.layout(layout))
            return false;
         total += child.getHeight();
         // The item widens to fit a child plus its indent; updateWidth then adds the edge space.
         if (width < (child.getWidth() + indent)) width = child.getWidth() + indent;
         contentWidth += child.getContentWidth();
      }

      updateWidth(width);
      updateHeight(total);

      return true;
   }
}
