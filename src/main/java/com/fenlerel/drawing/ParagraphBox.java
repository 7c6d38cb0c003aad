package com.fenlerel.drawing;

import com.fenlerel.MutableLong;
import com.fenlerel.layout.TextFlow;
import com.fenlerel.msdict.viewer.ThemeActivity;

import java.util.Vector;

/**
 * A paragraph: the inline nodes from its first node up to, not including, its end node, broken
 * into lines. contentWidth is the paragraph's length in document offsets. Its images are its
 * child boxes and sit on the baseline of their line.
 */
public class ParagraphBox extends LayoutBox {

    /**
     * One line: length in characters, width in pixels (the first line's indent included), height
     * in pixels and the baseline's distance from the line top.
     */
    public static class RunSpan {
        public int length;
        public int width;
        public int height;
        public int align;
    }

    public Vector lines = new Vector();
    HtmlNode endNode;


    protected ParagraphBox(HtmlNode element) {
        super(element);
    }


    public static ParagraphBox createParagraph(HtmlNode first) {
        return new ParagraphBox(first);
    }


    // last is the last node visited inside the paragraph; the paragraph ends after it.
    public void finishParagraph(HtmlNode last) {
        endNode = last.getNextNode();
    }


    public static HtmlNode nextNode(HtmlNode node, HtmlNode end) {
        HtmlNode next = node.getNextNode();
        return next == end ? null : next;
    }


    public HtmlNode getFirstNode() {
        return element;
    }


    public HtmlNode getEndNode() {
        return endNode;
    }


    public int getLength() {
        int length = 0;
        for (HtmlNode node = element; node != null; node = nextNode(node, endNode))
            length += node.getNodeLength();
        return length;
    }


    public int getLineCount() {
        return lines.size();
    }


    RunSpan lineAt(int index) {
        return (RunSpan) lines.elementAt(index);
    }


    public int getLeft() {
        return getInnerLeft();
    }


    public int getTop() {
        return getInnerTop();
    }


    public int getIndent(int value) {
        return scaleToPixels(value);
    }


    // The image box of node, or null for any other node.
    public LayoutBox getBox(HtmlNode node) {
        for (LayoutBox child = firstChild; child != null; child = child.nextSibling)
            if (child.element == node)
                return child;
        return null;
    }


    /**
     * Fills lines greedily. A line may break after a break character, before and after an image,
     * and must break after a br or separator. A word wider than a line is broken between
     * characters. Widths are measured as TextFlow paints them: the part of a node on one line is
     * one run.
     */
    class LineBreaker {
        final int width, indent;
        int lineChars, lineWidth, lineAscent, lineDescent;
        int wordChars, wordAscent, wordDescent;
        // Width of the line's runs in earlier nodes, and of the pending word's parts in them.
        int runsWidth, wordWidth;
        // Where the line's run and the pending word start in the current node.
        int runStart, wordStart;

        LineBreaker(int width, int indent) {
            this.width = width;
            this.indent = indent;
        }

        int room() {
            return lines.isEmpty() ? width - indent : width;
        }

        void addToWord(int chars, int ascent, int descent) {
            wordChars += chars;
            if (wordAscent < ascent) wordAscent = ascent;
            if (wordDescent < descent) wordDescent = descent;
        }

        // Commits the pending word; the line, up to here, is width wide.
        void commitWord(int width) {
            lineChars += wordChars;
            lineWidth = width;
            if (lineAscent < wordAscent) lineAscent = wordAscent;
            if (lineDescent < wordDescent) lineDescent = wordDescent;
            wordChars = wordWidth = wordAscent = wordDescent = 0;
        }

        // Commits the pending word up to at in the current node.
        void commitText(TextLayout layout, char[] text, int at) {
            commitWord(runsWidth + layout.measureText(text, runStart, at - runStart));
            wordStart = at;
        }

        // Closes the line with what was committed; an unfinished word starts the next line.
        void endLine() {
            RunSpan span = new RunSpan();
            span.length = lineChars;
            span.width = lineWidth + (lines.isEmpty() ? indent : 0);
            span.align = lineAscent;
            span.height = lineAscent + lineDescent;
            lines.addElement(span);
            lineChars = lineWidth = lineAscent = lineDescent = 0;
            runsWidth = wordWidth;
            runStart = wordStart;
        }

        void addText(TextLayout layout, char[] text, int at, int len, int ascent, int descent) {
            int end = at + len;
            runStart = wordStart = at;
            while (at < end) {
                int stop = at;
                while (stop < end && !TextView2.isBreakChar(text[stop]))
                    stop++;
                boolean breaks = stop < end;
                if (breaks) stop++;
                // A trailing space may hang past the line end.
                int fitStop = breaks && text[stop - 1] == ' ' ? stop - 1 : stop;
                while (at < stop) {
                    if (runsWidth + layout.measureText(text, runStart, fitStop - runStart) <= room()) {
                        addToWord(stop - at, ascent, descent);
                        at = stop;
                        break;
                    }
                    if (lineChars > 0) {
                        endLine();
                        continue;
                    }
                    int n = 0;
                    while (at + n < stop
                           && runsWidth + layout.measureText(text, runStart, at + n + 1 - runStart) <= room())
                        n++;
                    if (n == 0 && wordChars == 0)
                        n = 1;
                    addToWord(n, ascent, descent);
                    at += n;
                    commitText(layout, text, at);
                    endLine();
                }
                if (breaks)
                    commitText(layout, text, at);
            }
            runsWidth += layout.measureText(text, runStart, end - runStart);
            wordWidth += layout.measureText(text, wordStart, end - wordStart);
        }

        void addImage(int w, int h) {
            commitWord(runsWidth);
            if (lineChars > 0 && lineWidth + w > room())
                endLine();
            addToWord(1, h, 0);
            runsWidth += w;
            commitWord(runsWidth);
        }

        void addBreak(int ascent, int descent) {
            addToWord(1, ascent, descent);
            commitWord(runsWidth);
            endLine();
        }

        void finish() {
            commitWord(runsWidth);
            if (lineChars > 0)
                endLine();
        }
    }


    // Selects the font of a node and returns its ascent and descent in out[0] and out[1].
    static void selectFont(HtmlNode node, TextLayout layout, int[] out) {
        CharFormat style = new CharFormat();
        node.renderStyle(style, 0xFFFFF);
        style.mergeFrom(layout.getStyle(), 0xFFFFF);
        // sup and sub move the baseline; this selects ancestor fonts, so it runs first
        int shift = node.getType() == 1 ? TextFlow.sumOffsets(node, layout) : 0;
        layout.selectFont(style.indent, style.align, style.keepFlags, style.tabStop);
        out[0] = layout.getSize() - layout.getHeight() - shift;
        out[1] = layout.getHeight() + shift;
    }


    @Override
    public boolean layout(TextLayout layout) {
        measure(layout);
        lines.removeAllElements();

        int width = getInnerWidth();
        for (LayoutBox child = firstChild; child != null; child = child.nextSibling) {
            child.setSize(getInnerLeft(), getInnerTop());
            child.setExtent(width, child.getHeight());
            if (!child.layout(layout))
                return false;
        }

        CharFormat para = new CharFormat();
        applyStyleTo(para, 133125, layout);
        LineBreaker breaker = new LineBreaker(width, getIndent(para.weight));
        int[] metrics = new int[2];
        for (HtmlNode node = element; node != null; node = nextNode(node, endNode)) {
            if (node.getNodeLength() == 0)
                continue;
            switch (node.getType()) {
                case 1:
                    selectFont(node, layout, metrics);
                    breaker.addText(layout, node.getText(), 0, node.getNodeLength(), metrics[0], metrics[1]);
                    break;
                case 13: {
                    LayoutBox box = getBox(node);
                    breaker.addImage(box != null ? box.getWidth() : 0, box != null ? box.getHeight() : 0);
                    break;
                }
                default:
                    selectFont(node, layout, metrics);
                    breaker.addBreak(metrics[0], metrics[1]);
            }
        }
        breaker.finish();

        int widest = width, height = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (widest < lineAt(i).width) widest = lineAt(i).width;
            height += lineAt(i).height;
        }
        contentWidth = getLength();
        updateWidth(widest);
        updateHeight(height);

        // images are moved onto their lines, bottom on the baseline
        if (firstChild != null && !lines.isEmpty()) {
            FlowPass placer = new FlowPass() {
                public void draw(CharFormat runStyle, Rect2 box, int align, char[] text, int at, int len, boolean forward) {
                    LayoutBox image = text == null ? getBox(flow.getCursor().getRun()) : null;
                    if (image != null)
                        image.setSize(box.left, box.top + align - image.getHeight());
                }
            };
            placer.run(layout, 0, lines.size());
        }
        return true;
    }


    /**
     * A LineDrawer that can reach the flow driving it, whose cursor stands on the node being drawn
     * and has consumed the paragraph offsets before it.
     */
    abstract class FlowPass implements TextFlow.LineDrawer {
        TextFlow flow;

        void run(TextLayout layout, int from, int count) {
            flow = new TextFlow(ParagraphBox.this, layout, this, false);
            flow.layoutLines(from, count);
        }
    }


    @Override
    public void measureExtent(TextLayout layout, MutableLong min, MutableLong max) {
        measure(layout);
        CharFormat para = new CharFormat();
        applyStyleTo(para, 133125, layout);

        long widestWord = 0, widestLine = 0, word = 0, line = getIndent(para.weight);
        int[] metrics = new int[2];
        MutableLong childMin = new MutableLong(), childMax = new MutableLong();
        for (HtmlNode node = element; node != null; node = nextNode(node, endNode)) {
            if (node.getNodeLength() == 0)
                continue;
            if (node.getType() == 1) {
                selectFont(node, layout, metrics);
                char[] text = node.getText();
                int at = 0, end = node.getNodeLength();
                // measured as LineBreaker fits and TextFlow paints: a node's part of a line is one
                // run, and a word ends with its break character unless that is a hanging space
                line += layout.measureText(text, 0, end);
                while (at < end) {
                    int stop = at;
                    while (stop < end && !TextView2.isBreakChar(text[stop]))
                        stop++;
                    word += layout.measureText(text, at, (stop < end && text[stop] != ' ' ? stop + 1 : stop) - at);
                    if (stop < end) {
                        if (widestWord < word) widestWord = word;
                        word = 0;
                        stop++;
                    }
                    at = stop;
                }
            } else {
                if (widestWord < word) widestWord = word;
                word = 0;
                LayoutBox box = getBox(node);
                if (box != null) {
                    box.measureExtent(layout, childMin, childMax);
                    if (widestWord < childMax.value) widestWord = childMax.value;
                    line += childMax.value;
                } else {
                    if (widestLine < line) widestLine = line;
                    line = 0;
                }
            }
        }
        if (widestWord < word) widestWord = word;
        if (widestLine < line) widestLine = line;

        long extra = computeEdgeSpace(layout);
        min.value = widestWord + extra;
        max.value = widestLine + extra;
    }


    @Override
    void paintBorder(Rect2 rcBox, TextLayout layout) {
        super.paintBorder(rcBox, layout);

        int top = getTop(), from = -1, count = 0;
        for (int i = 0; i < lines.size(); i++) {
            int height = lineAt(i).height;
            if (top + height > rcBox.top && top < rcBox.bottom) {
                if (from < 0) from = i;
                count = i - from + 1;
            }
            top += height;
        }
        if (from < 0)
            return;

        final TextLayout sink = layout;
        final int start = getAbsoluteTop();
        new FlowPass() {
            public void draw(CharFormat runStyle, Rect2 box, int align, char[] text, int at, int len, boolean forward) {
                if (text == null)
                    return;
                int baseline = box.top + align;
                long color = ThemeActivity.invertColor(sink.getFlag(), runStyle.timestamp);
                if ((runStyle.flags & 0x400) != 0) {
                    long background = ThemeActivity.invertColor(sink.getFlag(), runStyle.background);
                    sink.setLineColor(background);
                    sink.setFillColor(background);
                    sink.fillRect(box.left, box.top, box.right, box.bottom);
                }

                // the selected part of the run, in offsets of text
                int selFrom = at, selTo = at;
                if (sink.hasSpacing()) {
                    int runStart = start + flow.getCursor().getConsumed();
                    selFrom = at + Math.max(0, Math.min(len, sink.getLeftInset() - runStart));
                    selTo = at + Math.max(0, Math.min(len, sink.getRightInset() - runStart));
                }

                sink.setTextColor(color);
                drawPart(box, baseline, text, at, at, selFrom, forward);
                drawPart(box, baseline, text, at, selTo, at + len, forward);
                if (selFrom < selTo) {
                    long highlight = sink.selectionHighlightColor(runStyle.timestamp, runStyle.background);
                    int x0 = partLeft(box, text, at, selFrom, selTo, forward);
                    int x1 = x0 + sink.measureText(text, selFrom, selTo - selFrom);
                    sink.setLineColor(highlight);
                    sink.setFillColor(highlight);
                    sink.fillRect(x0, box.top, x1, box.bottom);
                    sink.setTextColor(sink.selectedTextColor(runStyle.timestamp, runStyle.background));
                    drawPart(box, baseline, text, at, selFrom, selTo, forward);
                }

                // underline
                if ((runStyle.extraFlags & 1) != 0) {
                    sink.setLineColor(color);
                    sink.drawLine(box.left, baseline + 1, box.right, baseline + 1);
                }
            }

            // Left edge of text[from, to) in a run starting at at: left to right from the box's
            // left, right to left from its right.
            int partLeft(Rect2 box, char[] text, int at, int from, int to, boolean forward) {
                return forward ? box.left + sink.measureText(text, at, from - at)
                               : box.right - sink.measureText(text, at, to - at);
            }

            void drawPart(Rect2 box, int baseline, char[] text, int at, int from, int to, boolean forward) {
                if (from < to)
                    sink.drawText(text, from, to - from, partLeft(box, text, at, from, to, forward), baseline);
            }
        }.run(layout, from, count);
    }


    /**
     * Finds the run holding a paragraph offset (target), or the character under x (target -1), in
     * one line. Afterwards x/top give the offset's position, node/offset the character under x.
     */
    class Locator extends FlowPass {
        final TextLayout sink;
        int target, x, top, left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
        boolean found;
        HtmlNode node;
        int offset;

        Locator(TextLayout sink, int target, int x) {
            this.sink = sink;
            this.target = target;
            this.x = x;
        }

        public void draw(CharFormat runStyle, Rect2 box, int align, char[] text, int at, int len, boolean forward) {
            top = box.top;
            int runStart = flow.getCursor().getConsumed();
            HtmlNode run = flow.getCursor().getRun();
            int width = box.width();
            if (text == null) {
                LayoutBox image = getBox(run);
                width = image != null ? image.getWidth() : 0;
                len = run.getNodeLength();
            }
            if (left > box.left) left = box.left;
            if (right < box.left + width) right = box.left + width;
            if (found)
                return;
            if (target >= 0) {
                if (target >= runStart && target < runStart + len) {
                    found = true;
                    if (text == null)
                        x = box.left;
                    else
                        x = forward ? box.left + sink.measureText(text, at, target - runStart)
                                    : box.right - sink.measureText(text, at, target - runStart);
                } else {
                    x = forward || text == null ? box.left + width : box.left;
                }
            } else if (x >= box.left && x < box.left + width) {
                found = true;
                node = run;
                offset = flow.getCursor().getOffset();
                if (text != null) {
                    int k = 0;
                    while (k < len - 1
                           && (forward ? box.left + sink.measureText(text, at, k + 1) <= x
                                       : box.right - sink.measureText(text, at, k + 1) > x))
                        k++;
                    offset += k;
                }
            }
        }
    }


    // Index of the line holding a paragraph offset (the last line for offsets past the end);
    // first[0] receives the offset of its first character and first[1] its top.
    int lineOf(int offset, int[] first) {
        int line = 0;
        first[0] = 0;
        first[1] = getTop();
        while (line < lines.size() - 1 && offset >= first[0] + lineAt(line).length) {
            first[0] += lineAt(line).length;
            first[1] += lineAt(line).height;
            line++;
        }
        return line;
    }


    @Override
    public Point2 getPositionAt(TextLayout layout, int offset) {
        if (lines.isEmpty())
            return new Point2(getInnerLeft(), getInnerTop());
        int line = lineOf(offset, new int[2]);
        Locator locator = new Locator(layout, offset, 0);
        locator.run(layout, line, 1);
        return new Point2(locator.x, locator.top);
    }


    @Override
    public LayoutBox hitTest(TextLayout layout, int x, int y, HitResult result, boolean exclusive) {
        if (exclusive) {
            if (x < getInnerLeft()                   ||
                x > getInnerLeft() + getInnerWidth() ||
                y < getInnerTop()                    ||
                y > getInnerTop() + getInnerHeight())
                return null;
        }
        for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling())
            if (child.containsPoint(x, y))
                return child.hitTest(layout, x, y, result, exclusive);

        result.element = getElement();
        result.offset = 0;
        if (lines.isEmpty())
            return exclusive ? null : this;

        int line = 0, first = 0, top = getTop();
        while (line < lines.size() - 1 && y >= top + lineAt(line).height) {
            first += lineAt(line).length;
            top += lineAt(line).height;
            line++;
        }
        Locator locator = new Locator(layout, -1, x);
        locator.run(layout, line, 1);
        if (locator.found) {
            result.element = locator.node;
            result.offset = locator.offset;
            return this;
        }
        if (exclusive)
            return null;

        // Beside the line: its first or last character, by the side the point is on and the
        // paragraph's direction.
        CharFormat para = new CharFormat();
        applyStyleTo(para, 133125, layout);
        boolean atStart = (x < locator.left) == (para.revision != 1);
        int offset = atStart ? first : first + lineAt(line).length - 1;
        for (HtmlNode node = element; node != null; node = nextNode(node, endNode)) {
            if (offset < node.getNodeLength()) {
                result.element = node;
                result.offset = offset;
                break;
            }
            offset -= node.getNodeLength();
        }
        return this;
    }


    // Offsets inside the paragraph belong to it, not to its image children.
    @Override
    public LayoutBox hitTestX(int offset, MutableLong newOffset) {
        if (getContentWidth() <= offset) return null;
        newOffset.value = offset;
        return this;
    }


    @Override
    public int getBaseOffset() {
        return lines.size();
    }


    @Override
    public int heightFor(int line) {
        return lineAt(line).height;
    }


    // The number of characters on a line.
    @Override
    public int widthFor(int line) {
        return lineAt(line).length;
    }


    @Override
    public void reset() {
        lines.removeAllElements();
        endNode = null;
        super.reset();
    }
}
