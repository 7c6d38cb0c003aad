/*
 * Lays out a table box by grouping its child boxes into rows and measuring each column's narrowest
 * and widest extent. It then splits the inner width among the columns and places every row.
 * getRows groups cells that share a parent element into one row, and gives each non-cell child a
 * row of its own that spans the table. countColumns and measureColumns turn those rows into
 * per-column minimum and maximum extents, which layout uses to size columns and measureExtent uses
 * to report the table's own extent. Both entry points call measure first and rebuild the rows from
 * the current children each time.
 */
package com.fenlerel.drawing;

import com.fenlerel.MutableLong;

import java.util.Vector;

/**
 * A table. Its children are the boxes of its cells in document order; cells of one row share
 * their parent element. Any other child is a row of its own across the table. Column widths come
 * from the cells' extents.
 */
public class TextBox extends LayoutBox {

    protected TextBox(HtmlNode element) {
        super(element);
    }


    public static TextBox createTextBox(HtmlNode parm) {
        return new TextBox(parm);
    }


    static boolean isCell(LayoutBox box) {
        return box.getElement().getType() == 6;
    }


    // Rows of children, each a Vector of boxes.
    Vector getRows() {
        Vector rows = new Vector();
        Vector row = null;
        HtmlNode rowElement = null;
        // A new row starts at a non-cell child, at the first child, or when a cell's parent
        // element differs from the previous cell's; for cells A,B under P, then X, then C under Q
        // this yields [A,B], [X], [C].
        for (LayoutBox child = firstChild; child != null; child = child.nextSibling) {
            if (!isCell(child) || row == null || child.getElement().getParent() != rowElement) {
                row = new Vector();
                rows.addElement(row);
            }
            row.addElement(child);
            rowElement = isCell(child) ? child.getElement().getParent() : null;
            // Clearing row makes the child after a non-cell start a fresh row even if it is a
            // cell.
            if (!isCell(child)) row = null;
        }
        return rows;
    }


    static int countColumns(Vector rows) {
        int columns = 0;
        for (int r = 0; r < rows.size(); r++) {
            Vector row = (Vector) rows.elementAt(r);
            // Only rows that begin with a cell count; every row has at least one box, so
            // elementAt(0) is safe, and a table with no cell rows has 0 columns.
            if (isCell((LayoutBox) row.elementAt(0)) && columns < row.size())
                columns = row.size();
        }
        return columns;
    }


    // Widest minimum (in mins) and maximum (in maxs) extent of each column.
    static void measureColumns(TextLayout layout, Vector rows, long[] mins, long[] maxs) {
        MutableLong min = new MutableLong(), max = new MutableLong();
        for (int r = 0; r < rows.size(); r++) {
            Vector row = (Vector) rows.elementAt(r);
            if (!isCell((LayoutBox) row.elementAt(0)))
                continue;
            // mins and maxs are at least as long as any cell row because their size came from
            // countColumns over the same rows.
            for (int c = 0; c < row.size(); c++) {
                ((LayoutBox) row.elementAt(c)).measureExtent(layout, min, max);
                if (mins[c] < min.value) mins[c] = min.value;
                if (maxs[c] < max.value) maxs[c] = max.value;
            }
        }
    }


    @Override
    public boolean layout(TextLayout layout) {
        measure(layout);

        Vector rows = getRows();
        int columns = countColumns(rows);
        long[] mins = new long[columns], maxs = new long[columns];
        measureColumns(layout, rows, mins, maxs);

        // Every column gets its maximum when that fits, else its minimum and a share of the rest
        // in proportion to how much more it could use.
        int room = getInnerWidth();
        long sumMin = 0, sumMax = 0;
        for (int c = 0; c < columns; c++) {
            sumMin += mins[c];
            sumMax += maxs[c];
        }
        int[] widths = new int[columns];
        int tableWidth = 0;
        for (int c = 0; c < columns; c++) {
            // The third branch never divides by zero: sumMax equals sumMin only if one of the
            // first two tests already holds. Example mins {10,20}, maxs {30,60}, room 50 gives
            // 10+20*20/60=16 and 20+20*40/60=33, so integer division can leave a little room
            // unused.
            if (sumMax <= room)
                widths[c] = (int) maxs[c];
            else if (sumMin >= room)
                widths[c] = (int) mins[c];
            else
                widths[c] = (int) (mins[c] + (room - sumMin) * (maxs[c] - mins[c]) / (sumMax - sumMin));
            tableWidth += widths[c];
        }

        contentWidth = getElement().getNodeLength();
        int left = getInnerLeft(), top = getInnerTop(), total = 0, widest = tableWidth;
        for (int r = 0; r < rows.size(); r++) {
            Vector row = (Vector) rows.elementAt(r);
            int x = left, height = 0;
            for (int c = 0; c < row.size(); c++) {
                LayoutBox cell = (LayoutBox) row.elementAt(c);
                // A non-cell row spans the whole table, at least the inner width even when the
                // columns are narrower.
                int width = isCell(cell) ? widths[c] : Math.max(room, tableWidth);
                cell.setSize(x, top + total);
                // The width is set before the child lays out so it wraps to its column; its height
                // is kept until the row height is known.
                cell.setExtent(width, cell.getHeight());
                // A failing child stops the table at once, leaving earlier rows already placed.
                if (!cell.layout(layout))
                    return false;
                x += width;
                if (height < cell.getHeight()) height = cell.getHeight();
                // Tracks the widest row, which a spanning row can make wider than the sum of the
                // columns.
                if (widest < x - left) widest = x - left;
                contentWidth += cell.getContentWidth();
            }
            // cells of a row are as tall as its tallest cell
            for (int c = 0; c < row.size(); c++) {
                LayoutBox cell = (LayoutBox) row.elementAt(c);
                cell.setExtent(cell.getWidth(), height);
            }
            total += height;
        }

        updateWidth(widest);
        updateHeight(total);
        return true;
    }


    @Override
    public void measureExtent(TextLayout layout, MutableLong min, MutableLong max) {
        measure(layout);
        Vector rows = getRows();
        int columns = countColumns(rows);
        long[] mins = new long[columns], maxs = new long[columns];
        measureColumns(layout, rows, mins, maxs);

        // The outputs are reset because callers may pass holders that still hold earlier values.
        min.value = max.value = 0;
        for (int c = 0; c < columns; c++) {
            min.value += mins[c];
            max.value += maxs[c];
        }
        MutableLong childMin = new MutableLong(), childMax = new MutableLong();
        for (int r = 0; r < rows.size(); r++) {
            LayoutBox box = (LayoutBox) ((Vector) rows.elementAt(r)).elementAt(0);
            // A spanning row can demand more than the summed columns, so the table takes whichever
            // is larger.
            if (!isCell(box)) {
                box.measureExtent(layout, childMin, childMax);
                if (min.value < childMin.value) min.value = childMin.value;
                if (max.value < childMax.value) max.value = childMax.value;
            }
        }

        // Edge space is added to both bounds so the result is the table's outer extent.
        long extra = computeEdgeSpace(layout);
        min.value += extra;
        max.value += extra;
    }
}
