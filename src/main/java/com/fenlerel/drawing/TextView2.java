/*
 * Displays and navigates an HtmlNode document laid out as a LayoutBox tree. setText builds the
 * tree, layout and measuring run through the TextLayout held in guard, and painting and caret
 * placement go to the GlyphRenderer. Positions are global character offsets: cursor and anchor
 * bound the selection, and layoutLine turns an offset into the Caret's box, x, y and height.
 * Cursor moves, selection changes and scrolls update scroll, then either repaint the whole
 * viewport through applyViewport or only the changed text through invalidateRange and markDirty,
 * and then call updateCaret. Most public methods bracket their work in guard.begin()/end() and
 * call end only when their own begin returned true.
 */
package com.fenlerel.drawing;

import com.fenlerel.BoolRef;
import com.fenlerel.MutableLong;
import com.fenlerel.debug.Assert;

public class TextView2 {

	/**
	 * Result of findSpan and findSpanAt: a global start offset and a length, plus two attribute
	 * strings that only findSpan fills; findSpanAt leaves them null.
	 */
	public static class Match {

		public int start;
		public int length;
		public String before;
		public String after;
		
	}
	
	/**
	 * Single characters that end a word for wordAt; isBreakChar compares against these one by one
	 * before it checks breakRanges.
	 */
	static char breakChars[];
	/**
	 * Inclusive low/high pairs at even/odd indexes, so the array length must stay even; a
	 * character inside any pair counts as a break.
	 */
	static int breakRanges[];
	
	static {
		breakChars = new char [] {
				' ', ',', '.', '(', ')', ';', '.', '!', '?', ':', '[', ']', '/', '"', '*',
				'\u00A1', // inverted !
				'\u00BB', // >>
				'\u00AB', // <<
				'\u00BF', //  ?
			};

		breakRanges = new int [] {
				0x2000, 0x206F, // punctuation general
				0x25A0, 0x25FF, // geometric shapes
			};
	}
	
	/**
	 * Receives the clip, invalidate and caret-placement calls; all painting goes through it.
	 */
	GlyphRenderer surface;
	LayoutBox root;
	/**
	 * On-screen rectangle of the view, copied in the constructor; content is painted inside it,
	 * offset by scroll.
	 */
	Rect2 viewport;
	/**
	 * Width passed to root.setExtent by refresh; when it is zero, setText gives the root a 1000 by
	 * 1000 extent and runs no layout.
	 */
	int fixedWidth;
	/**
	 * Scroll position in content coordinates; the scroll-limiting code clamps y to between 0 and
	 * content height minus viewport height.
	 */
	Point2 scroll;
	
	/**
	 * The view's own caret, recomputed by layoutLine whenever cursor changes and sent to surface
	 * by updateCaret.
	 */
	Caret caret;
	TextLayout guard;
	
	/**
	 * Default format used for the caret height and for measureEmpty when no styled run applies.
	 */
	CharFormat padding;
	
	HtmlNode text;
	/**
	 * When true, reset calls detach on text before dropping it.
	 */
	boolean ownsText;
	
	/**
	 * anchor stays fixed while cursor moves when a selection is preserved; equal values mean no
	 * selection.
	 */
	int anchor;	
	int cursor;

	/**
	 * Passed to guard.setFlag before each paint in applyViewport.
	 */
	private boolean flagged;
	
	/**
	 * Filled by layoutLine: the layout box, the offset inside it, the position in content
	 * coordinates and a height taken from the font of the run under the offset.
	 */
	public static class Caret {
		LayoutBox node;
		int offset;
		int x;
		int y;
		int height;
	}
	
	/**
	 * No document is loaded until setText; until then root is null and most queries return 0 or do
	 * nothing.
	 */
	public TextView2(GlyphRenderer surface, Rect2 viewport, FontLookup style, boolean flagged) {
		this.surface = surface;
		this.viewport = new Rect2(viewport);
		this.scroll = new Point2();
		this.guard = new TextLayout(surface, this, style);
		this.cursor = 0;
		this.anchor = 0;
		this.caret = new Caret();
		this.flagged = flagged;
		this.padding = CharFormat.createDefault();
	}
	
	/**
	 * Scans left and right from offset until a break character or an array end and returns the
	 * word through the out parameters. If the character at offset is itself a break, the result is
	 * length 0 at offset. Example: in "ab cd" with offset 4, base walks back to the space at 2 and
	 * is bumped to 3, end runs to 5, giving start 3 and length 2.
	 */
	public static void wordAt(int offset, char text[], MutableLong start, MutableLong length) {
		Assert.check(offset < text.length);
		int base, end;
		start.value = offset;
		length.value = 0;
		if (isBreakChar( text[offset] ))
			return;
		// base may reach -1 when the word starts the array; the increment below brings it back to
		// the first word character.
		for (base = offset; base >= 0 && !isBreakChar(text[base]); base--)
			;
		base++;
		for (end = offset; end < text.length && !isBreakChar(text[end]); end++)
			;
		start.value = base;
		length.value = end - base;
	}

	/**
	 * Example: 0x2014 is not in breakChars but lies inside the 0x2000 to 0x206F pair, so it
	 * returns true.
	 */
	public static boolean isBreakChar(char ch) {
		int i;
		for (i = 0; i < breakChars.length; i++)
			if (breakChars[i] == ch)
				return true;
		for (i = 0; i < breakRanges.length; i += 2)
			if (ch >= breakRanges[i] && ch <= breakRanges[i+1])
				return true;
		return false;
	}

	/**
	 * Returns the selection length in characters
	 */
	public int selectionLength() {
		// Subtracts the smaller of cursor and anchor from the larger, so the result is never
		// negative and is 0 when they coincide.
		int first, last;
		if (cursor > anchor) {
			first = cursor;
			last = anchor;
		}
		else {
			first = anchor;
			last = cursor;
		}
		return first - last;
	}
	
	/**
	 * Finds offset in document's global character coordinates
	 * for named anchor. Returns -1 if not found.
	 */
	public int findAnchor(String name) {
		// Walks the node list from text with getNextNode, summing each passed node's length; the
		// sum before the first type 7 node whose attribute 2 equals name is the result. With no
		// document the loop does not run and -1 is returned.
		HtmlNode node = this.text;
		int offset = 0;
		
		while (node != null) {
			if (node.getType() == 7) {
				String anchor_name = node.getAttribute(2);
				if (anchor_name != null) {
					if (name.equals(anchor_name))
						break;
				}
			}
			offset += node.getNodeLength();
			node = node.getNextNode();
		}
		return node != null ? offset : -1;
	}		

	/**
	 * Delegates to root.hitTestX, which returns the box holding the global offset and writes the
	 * offset inside that box to internal; null before a document is loaded.
	 */
	LayoutBox findNode(int offset, MutableLong internal) {
		if (root == null)
			return null;
		else {
			LayoutBox line = root;
			return line.hitTestX(offset, internal);
		}
	}
	
	/**
	 * The width is stored even when it is zero or negative, but only a changed positive width
	 * re-lays out through refresh.
	 */
	public void setFixedWidth(int width) {
		if (width == fixedWidth)
			return;
		fixedWidth = width;
		if (width <= 0)
			return;
		refresh();
	}


	/**
	 * Scrolls view to given position
	 */
	public void scrollBy(int x, int y) {
		// Moves the viewport rectangle to x and y as given; scroll is untouched and nothing is
		// repainted here.
		viewport.moveTo(x, y);
	}
	
	/**
	 * Callers pass the old cursor and anchor and then the new ones, so each pair holds the two
	 * ends of a selection. Disjoint selections are both repainted whole; overlapping ones repaint
	 * only the stretches where the low ends and the high ends differ. Example: old 5,10 and new
	 * 5,12 overlap, so markDirty(5,5) does nothing and markDirty(10,12) repaints characters 10 and
	 * 11.
	 */
	void invalidateRange(int offset1, int length1, int offset2, int length2) {
		if (Math.max(offset1, length1) < Math.min(offset2, length2)
			|| Math.min(offset1, length1) > Math.max(offset2, length2)
		) {
			markDirty(offset1, length1);
			markDirty(offset2, length2);
		}
		else {
			markDirty(Math.min(offset1, length1), Math.min(offset2, length2));
			markDirty(Math.max(offset1, length1), Math.max(offset2, length2));
		}
	}

	/**
	 * The width comparison runs before setSize, against the old width, so only a fixed-width
	 * resize to a new nonzero width re-lays out through refresh. Any other resize with a document
	 * loaded just re-adjusts scroll to keep the caret in view, without repainting.
	 */
	public void resize(int width, int height, boolean fixedWidth) {
		boolean changed = false;
		if (fixedWidth) {
			if (width != viewport.width() && width != 0)
				changed = true;
			this.fixedWidth = width;
		}
		viewport.setSize(width, height);
		if (changed) {
			refresh();
		}
		else if (root != null) {
			boolean t_atom = guard.begin();
			scrollToCaret(caret);
			if (t_atom)
				guard.end();		
		}
	}

	/**
	 * Turns a global offset into caret fields. The incoming caret.offset seeds the internal value
	 * given to findNode; the box found then supplies x and y through getPositionAt, and the style
	 * of the run under the offset selects the font whose size becomes the height. Without a box
	 * (no root) the caret sits at 0,0 on root with the padding font's height.
	 */
	void layoutLine(int offset, Caret caret) {
		Assert.check(offset <= getTotalLength());
		int locate = offset;
		// An offset at the very end has no character, so the box of the last character is looked
		// up instead: in a 10-character document offset 10 locates character 9, and the step
		// further down adds that character's width to x. An empty document keeps offset 0.
		if (offset == getTotalLength() && getTotalLength() != 0)
			locate--;
		MutableLong internal = new MutableLong();
		internal.value = caret.offset;
		caret.node = findNode(locate, internal);
		caret.offset = (int)internal.value;
		
		if (caret.node != null) {
			Point2 position = caret.node.getPositionAt(guard, caret.offset);
			
			caret.x = position.x;
			caret.y = position.y;
			
			HtmlNode run = caret.node.findElementAt(caret.offset, internal);
			
			CharFormat format = new CharFormat();

			// applyStyle fills format from the run; its indent, align, keepFlags and tabStop are
			// passed to selectFont.
			LayoutBox.applyStyle(run, format, 144, guard);
			
			guard.selectFont(format.indent, format.align, format.keepFlags,
				format.tabStop);
			
			caret.height = guard.getSize();
			
			// a caret past the last character stands after its glyph
			if (locate + 1 == offset && run != null && run.getType() == 1) {
				caret.x += guard.charWidth(
					run.getText() [(int)internal.value]
				);
			}
		}
		else {
			caret.node = root;
			caret.x = 0;
			caret.y = 0;
			guard.selectFont(padding.indent, padding.align, padding.keepFlags, padding.tabStop);
			caret.height = guard.getSize();
		}
	}
	
    public void setStyle(FontLookup style) {
		// Replaces the FontLookup listener on guard; this method neither re-lays out nor repaints.
		guard.setListener(style);
	}
	
	public void setViewport(Rect2 rect) {
		// applyViewport clips rect to the view's rectangle before painting, and the caret is
		// placed afterwards; repaint passes the whole viewport.
		applyViewport(rect);
		updateCaret();		
	}

	/**
	 * Places the cursor at the given offset. If preserve_selection is set to
	 * false, current selection is reset.
	 */
	public boolean setCursor(int offset, boolean preserve_selection) {
		// Fails without a document or when offset is past the end; otherwise moves cursor, and
		// anchor too unless the selection is kept, recomputes caret, and repaints the whole view
		// if scrolling was needed or only the changed selection otherwise.
		if (text == null)
			return false;
		// The length check needs the layout context, so begin runs first and the early return
		// below must close it.
		boolean t_atom = guard.begin();
		if (offset > getTotalLength()) {
			if (t_atom)
				guard.end();
			return false;
		}
		int old_cursor = cursor;
		int old_selection = anchor;
		if (!preserve_selection)
			anchor = offset;
		cursor = offset;
		layoutLine(offset, caret);
		if (scrollToCaret(caret)) {
			applyViewport(viewport);
		}
		else {
			invalidateRange(old_cursor, old_selection, cursor, anchor);
		}
		updateCaret();
		if (t_atom)
			guard.end();
		return true;
	}

	/**
	 * Adjusts the scroll position so that the caret is inside the viewport.
	 * Returns true if the view has to be repainted.
	 */
	public boolean scrollToCaret(Caret caret) {
		// First resets scroll.y or scroll.x to 0 when the content fits the viewport in that
		// direction. It then finds the top and height of the caret's line, and scrolls
		// horizontally by exactly how far caret.x lies past an edge. Vertically it scrolls until
		// the line's bottom or top touches the viewport edge and then clamps. Example: viewport
		// bottom 200 and a line at 190 with height 20 give scroll.y plus 10.
		boolean moved;
		if (scroll.y != 0 && getContentHeight() <= viewport.height()) {
			scroll.y = 0;
			moved = true;
		}
		else
			moved = false;
		if (scroll.x != 0 && getContentWidth() <= viewport.width()) {
			scroll.x = 0;
			moved = true;
		}
		Rect2 viewport_rect = new Rect2(getScrollX(), getScrollY(), viewport.width(), viewport.height());
		
		// find the line holding the caret
		int line_y = caret.node.getInnerTop();
		int line_height = caret.height;
		int line_chars = 0;
		// line_chars is the character count through line i; once it exceeds caret.offset, line i
		// holds the caret and line_y, which grew only for earlier lines, is its top.
		for (int i = 0; i < caret.node.getBaseOffset(); i++) {
			line_height = caret.node.heightFor(i);
			line_chars += caret.node.widthFor(i);
			if (line_chars > caret.offset)
				break;
			line_y += line_height;
		}
		
		if (caret.x > viewport_rect.right) {
			scroll.x += caret.x - viewport_rect.right;
			moved = true;
		}
		else if (caret.x < viewport_rect.left) {
			scroll.x += caret.x - viewport_rect.left;
			moved = true;
		}
		
		int line_bottom = line_height + line_y;
		if (line_bottom > viewport_rect.bottom) {
			scroll.y += line_bottom - viewport_rect.bottom;
		}
		else {
			// The line is fully inside vertically, so only the horizontal moves and the resets
			// above decide the return value.
			if (line_y >= viewport_rect.top)
				return moved;
			scroll.y += line_y - viewport_rect.top;
		}
		// Keeps the bottom of the content from rising above the viewport bottom; content shorter
		// than the viewport clamps to 0.
		if (scroll.y > getContentHeight() - viewport.height()) {
			scroll.y = getContentHeight() - viewport.height();
			if (scroll.y < 0)
				scroll.y = 0;
		}
		return true;
	}
	
	public boolean setText(HtmlNode text) {
		// Loads text with ownsText set, so a later reset or setText detaches it.
		return setText(text, true);
	}

	public boolean setText(HtmlNode text, boolean isCaretOwner) {
		// Drops any previous document before building the new tree; on a build or layout failure
		// the view is reset again, which also detaches text when owned, and false is returned.
		reset();
		this.text = text;
		this.ownsText = isCaretOwner;
		
		LayoutBuilder clerk = new LayoutBuilder();
		root = clerk.build(text);
		if (root == null) {
			reset();
			return false;
		}		
		
		boolean t_atom = guard.begin();
		// Layout runs here only with a fixed width; otherwise the root just gets a 1000 by 1000
		// extent. No repaint is issued by setText.
		if (fixedWidth != 0) {
			root.setExtent(fixedWidth, 1000);
			if (!root.layout(guard)) {
				if (t_atom) guard.end();
				reset();
				return false;
			}
		}
		else {
			root.setExtent(1000, 1000);
		}
		anchor = 0;
		cursor = 0;
		layoutLine(cursor, caret);
		if (t_atom)
			guard.end();
		return true;
	}
	
	/**
	 * Searches visible content from the bottom toward the top for a node with a link target and
	 * selects the first whose span overlaps the viewport, with cursor at the span end and anchor
	 * at its start. It walks nodes with getPreviousNode, subtracting each node's length, and stops
	 * at the first visible offset. eof is set when the node list runs out.
	 */
	public boolean findBackward(BoolRef eof) {
		boolean t_atom = guard.begin();
		eof.value = false;

		int first = getFirstVisibleOffset();
		if (first == -1) {
			if (t_atom)
				guard.end();
			return false;
		}
			
		Caret caret = new Caret();
		layoutLine(first, caret);
		
		Rect2 viewport_rect = new Rect2(getScrollX(), getScrollY(), viewport.width(), viewport.height());
		
		Caret tmp1 = new Caret();
		Caret tmp2 = new Caret();

		int start = getLastVisibleOffset();
		
		if (start == -1) {
			if (t_atom)
				guard.end();
			return false;
		}
		
		// A visible selection moves the starting point: when classifyRange gives 0 the scan
		// restarts at its last character, otherwise just before its first character. A selection
		// starting at offset 0 leaves start unchanged.
		if (selectionLength() > 0) {
			int selection_start = selectionStart();
			int selection_end = selection_start + selectionLength();
			
			if (selection_end > getFirstVisibleOffset() &&
				selection_start <= start) {
				
				int where = classifyRange(
						selection_start,
						selection_end - selection_start
					);
				if (where != 3
					&& where != 2
					&& where != 1
				) {
					start = selection_end - 1;
				}
				else if (selection_start > 0) {
					start = selection_start - 1;
				}
			}
		}

		MutableLong search_offs = new MutableLong();
		HtmlNode node = runAt(start, search_offs);
		// start is moved back to the beginning of the node holding it, so each loop step moves by
		// whole nodes.
		start -= search_offs.value;
		
		for (int offset = start; offset >= first; ) {
			if (node.hasLinkTarget()) {
				Match span = findSpan(offset);
				layoutLine(span.start, tmp1);
				layoutLine(span.start + span.length - 1, tmp2);
				if (tmp1.y < viewport_rect.bottom
					&& tmp2.y + tmp2.height > viewport_rect.top
				) {
					int tmp_left = tmp1.x > tmp2.x ? tmp2.x : tmp1.x;
					int tmp_right = tmp1.x > tmp2.x ? tmp1.x : tmp2.x;
					if (tmp_left < viewport_rect.right
						&& tmp_right > viewport_rect.left) {
						// Scrolls to the span's first character before selecting it; the whole
						// view is repainted only if scrolling happened.
						boolean repaint = scrollToCaret(tmp1);
						setSelection(span.start + span.length, span.start, false);
						if (repaint) {
							applyViewport(viewport);
							updateCaret();
						}
						if (t_atom)
							guard.end();
						return true;
					}	
				}
				else if (tmp2.y + tmp2.height <= viewport_rect.top)
					break;
			}
			node = node.getPreviousNode();
			if (node == null)
				break;
			offset -= node.getNodeLength();
		}

		if (node == null)
			eof.value = true;
		
		if (t_atom)
			guard.end();
		
		return false;
	}

	/**
	 * Scrolls up by one line, or by a page when forward is set, trying findBackward before and
	 * after the scroll when find_next is set. The step comes from the line at the top of the view:
	 * its own height, or with forward the height of the following line, the first line of the next
	 * non-empty leaf box when this is the box's last line. With forward the step becomes viewport
	 * height minus that line height, so one line stays in view. A box with no lines uses
	 * measureEmpty.
	 */
	public boolean moveLineUp(boolean find_next, boolean forward) {
		if (root == null)
			return false;
		boolean t_atom = guard.begin();
		
		int delta_y = 0;
		BoolRef eof = new BoolRef(false);
		if (find_next) {
			if (findBackward(eof)) {
				if (t_atom)
					guard.end();
				return true;
			}
		}

		int display_y = getScrollY();
		LayoutBox l_node = root.findDeepestAt(display_y);
		int l_index = 0;
		if (l_node != null) {
			if (l_node.getBaseOffset() != 0) {
				int l_y = l_node.getInnerTop();
				// l_index becomes the first line whose bottom reaches display_y, or the last line
				// when none does.
				for (l_index = 0; l_index < l_node.getBaseOffset(); l_index++) {
					l_y += l_node.heightFor(l_index);
					if (l_y >= display_y)
						break;
				}
					
				if (l_index == l_node.getBaseOffset())
					l_index--;
					
				if (forward) {
					if (l_index < l_node.getBaseOffset() - 1)
						delta_y = l_node.heightFor(l_index + 1);
					else {
						LayoutBox next = l_node.nextInTree();
						while (next != null) {
							// Skips zero-height boxes and descends into first children until a
							// leaf, so the following line comes from the next box that occupies
							// space.
							while (next != null && next.getHeight() == 0) 
								next = next.nextInTree();
							if (next == null || next.getFirstChild() == null)
								break;
							next = next.getFirstChild();
						}
						if (next != null)	
							delta_y = next.getBaseOffset() == 0 ?
								measureEmpty() : next.heightFor(0);
						else
							delta_y = 0;
					}
				}
				else {
					delta_y = l_node.heightFor(l_index);
				}
					
			}
			else
				delta_y = measureEmpty();
			if (delta_y != 0) {
				if (forward)
					delta_y = viewport.height() - delta_y;
			}
			else 
				delta_y = 0;
		}
		else
			delta_y = 0;
		boolean repaint = false;
		if (delta_y != 0) {
			if (scrollVertically(delta_y) != 0)
				repaint = true;
		}

		if (find_next) {
			if (findBackward(eof)) {
				if (t_atom)
					guard.end();
				return true;
			}
		}
		
		// Scrolling by the whole current offset moves the view to the top when the step itself did
		// nothing.
		if (!repaint && getScrollY() != 0) {
			if (scrollVertically(getScrollY()) != 0)
				repaint = true;
		}
		
		// At the end of the document with nothing scrolled, a selection collapses onto the cursor
		// so the call still reports a change.
		if (cursor != anchor && !repaint && eof.value) {
			setSelection(cursor, cursor, false);
			repaint = true;
		}
		
		if (t_atom)
			guard.end();
		return repaint;
	}

	/**
	 * Returns smalles of anchor and cursor positions
	 */
	public int selectionStart() {
		return cursor < anchor ? cursor : anchor;
	}

	/**
	 * Scrolls vertically by spicified amount. If scroll distance
	 * is too large it gets trimmed. Returns the actual scroll distance.
	 */
	public int scrollVertically(int amount) {
		// A positive amount scrolls up (scroll.y decreases) and a negative one scrolls down; a
		// request past either limit is cut to land on it. Example: content 1000, viewport 300,
		// scroll.y 650, amount -100: 750 exceeds 700, so amount becomes 650 + 300 - 1000 = -50 and
		// scroll.y ends at 700. Only a nonzero amount repaints and moves the caret.
		if (getContentHeight() < viewport.height()) {
			return 0;
		}
		if (amount < 0) {
			if (scroll.y - amount > getContentHeight() - viewport.height()) {
				amount = scroll.y + viewport.height() - getContentHeight();
			}
		}
		else {
			if (scroll.y - amount < 0) {
				amount = scroll.y;
			}
		};
		scroll.y -= amount;
		
		if (scroll.y > getContentHeight() - viewport.height()) {
			scroll.y = getContentHeight() - viewport.height();
			if (scroll.y < 0)
				scroll.y = 0;
		}

		if (amount != 0) {
			boolean flag = guard.begin();
			applyViewport(viewport);
			updateCaret();
			if (flag)
				guard.end();
		}
		return amount;
	}
	
	/**
	 * Returns 4 for an empty range, 3 if an end of the range is inside the
	 * viewport, 0 if the range ends above it, 1 if it ends below it and 2 otherwise.
	 */
	public int classifyRange(int offset, int length) {
		// Tests the carets of the range's first and last characters against the viewport shrunk by
		// 4 on each side, checking both the top and the bottom of each caret. The above, below and
		// other results depend only on the last character.
		if (length == 0) {
			return 4;
		}
		Rect2 viewport_inner = new Rect2(
				getScrollX(), getScrollY(), viewport.width(), viewport.height()
			);
		viewport_inner.left += 4;
		viewport_inner.top += 4;
		viewport_inner.right -= 4;
		viewport_inner.bottom -= 4;
		
		Caret tmp = new Caret();
		layoutLine(offset, tmp);
		if (viewport_inner.contains(tmp.x, tmp.y)
			|| viewport_inner.contains(tmp.x, tmp.y + tmp.height)) {
			return 3;
		}
		
		layoutLine(offset + length - 1, tmp);
		if (viewport_inner.contains(tmp.x, tmp.y)
			|| viewport_inner.contains(tmp.x, tmp.y + tmp.height)) {
			return 3;
		}
		
		if (tmp.y + tmp.height <= viewport_inner.top) {
			return 0;
		}
		else if (tmp.y >= viewport_inner.bottom) {
			return 1;
		}
		else {
			return 2;
		}
	}

	/**
	 * Finds the node at specified offset in document's global character
	 * coordinates and stores the offset inside that node in internal.
	 */
	public HtmlNode runAt(int offset, MutableLong internal) {
		// With a layout tree, findNode converts the global offset into a box and an offset inside
		// it, and the walk starts at that box's element; without one it starts at text with the
		// global offset. Whole elements are then skipped through findNextElement until the
		// remaining offset falls inside one. Returns null when no box holds the offset or the
		// offset runs past the last element.
		HtmlNode run = text;
		LayoutBox l_node = null;
		HtmlNode doc = null;
		if (root != null)
		{
			doc = root.getDocument();
			l_node = findNode(offset, internal);
			offset = (int)internal.value;
			if (l_node == null) {
				return null;
			}
			run = l_node.getElement();
		}
			
		while (run != null) {
			if (offset < run.getNodeLength()) {
				internal.value = offset;
				return run;
			}
			offset -= run.getNodeLength();
			run = LayoutBox.findNextElement(run, doc);
		}
		
		return null;
	}

	/**
	 * Collects up to count characters from the global offset onward, element by element; only the
	 * first element is read from mid-way, since offset is reset to 0 after it. Type 1 runs are
	 * copied by range unless intact is set and their style skips or masks them. Other non-empty
	 * elements must be of type 10, 11 or 13 and add one character. Returns an empty string when no
	 * element holds offset.
	 */
	public String readText(int offset, int count, boolean intact) {
		MutableLong internal = new MutableLong();
		HtmlNode run = runAt(offset, internal);
		offset = (int)internal.value;
		
		if (run == null) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();

		int width, pos;
		CharFormat style = new CharFormat();
		
		while (run != null && count > 0) {
			
			if (run.getType() == 1) {
				boolean handled = false;
				if (intact) {
					LayoutBox.applyStyle(run, style, 128, guard);
					switch (style.indent) {
						case 1:
						case 3:
							// the run is counted but not copied
				    		if (count < run.getNodeLength())
				    			count = 0;
							else
								count -= run.getNodeLength();
							handled = true;
							break;
						case 2:
							// every character of the run is replaced with '?'
							pos = 0;
							while (count > 0 && pos < run.getNodeLength()) {
								buffer.append('?');
								pos ++;
								count --;
							}
							handled = true;
							break;
					}
				}
				if (!handled) {
					// count drops by the length actually returned, so any remainder is read from
					// the following elements.
					String text = run.getTextRange(offset, count);
					buffer.append(text);
					width = text.length();
					count -= width;
				}
			}
			else if (run.getNodeLength() > 0) {
				Assert.check(run.getNodeLength() > 0);
				int current_node_type = run.getType();
				Assert.check(current_node_type == 10
					|| current_node_type == 11
					|| current_node_type == 13);
				// Type 13 adds a space and types 10 and 11 add a newline, each standing for the
				// one character the element counts.
				buffer.append(current_node_type == 13 ? ' ' : '\n');
				count -= 1;
			}
			run = LayoutBox.findNextElement(run, null);
			offset = 0;
		}
		
		return buffer.toString();
	}	

	/**
	 * Clips and invalidates the surface to rect intersected with the view's rectangle, then paints
	 * the root for the matching content area. Example: viewport at 10,20, scroll 0,100 and rect at
	 * 10,20 paint content from 0,100.
	 */
	public void applyViewport(Rect2 rect) {
		boolean t_atom = guard.begin();
		guard.setFlag(flagged);
		// This local shadows the field; the this. qualifiers below read the field.
		Rect2 viewport = rect.intersect(
			this.viewport.left, this.viewport.top,
			this.viewport.right, this.viewport.bottom);

		surface.clipRect(viewport.left, viewport.top, viewport.right, viewport.bottom);
		surface.invalidateRect(viewport.left, viewport.top, viewport.right, viewport.bottom);

		int paint_x = rect.left - this.viewport.left + getScrollX();
		int paint_y = rect.top - this.viewport.top + getScrollY();
		if (root != null)
			root.paint(new Rect2(paint_x, paint_y, rect.width(), rect.height()), guard);		
		if (t_atom)
			guard.end();
	}

	/**
	 * Clamps amount so the cursor stops at 0 and returns false only when it is already there; the
	 * repaint and caret steps are those of setCursor.
	 */
	public boolean retreatCursor(int amount, boolean preserve_selection) {
		int old_cursor = cursor;
		int old_selection = anchor;
		if (cursor == 0)
			return false;
		if (amount > cursor)
			amount = cursor;
		cursor -= amount;
		if (!preserve_selection)
			anchor = cursor;
		boolean t_atom = guard.begin();
		layoutLine(cursor, caret);
		if (scrollToCaret(caret)) {
			applyViewport(viewport);
		}
		else {
			invalidateRange(old_cursor, old_selection, cursor, anchor);
		}
		updateCaret();
		if (t_atom)
			guard.end();
		return true;
	}

	/**
	 * Relocates offset to a next visible link starting from current found link
	 * or selection start 
	 */
	public boolean findForward(BoolRef eof) {
		// Works like findBackward but scans forward from the first visible offset to the last. The
		// search rectangle ends at the bottom of the last visible character's line instead of the
		// viewport bottom. The found span is scrolled to by its last character and selected with
		// cursor at its end; a span starting below the rectangle ends the search.
		boolean t_atom = guard.begin();

		int past_last = getLastVisibleOffset();
		
		if (past_last == -1) {
			if (t_atom) 
				guard.end();
			return false;
		}			
		
		eof.value = false;

		Caret caret = new Caret();
		
		layoutLine(past_last, caret);
		
		int last_line_y = caret.y;
		Rect2 viewport_rect = new Rect2();
		viewport_rect.left = getScrollX();
		viewport_rect.top = getScrollY();
		viewport_rect.right = getScrollX() + viewport.width();
		viewport_rect.bottom = last_line_y + caret.height; 
		
		int start = getFirstVisibleOffset();

		// When classifyRange gives 3, 2 or 0 the scan starts at the end of the selection, passing
		// over the selected text; otherwise it starts at its beginning.
		if (selectionLength() != 0) {
			int tmp_sstart = selectionStart();
			int tmp_send = tmp_sstart + selectionLength();
			if (tmp_send > start && tmp_sstart <= getLastVisibleOffset()) {
				int tmp_re = classifyRange(tmp_sstart, tmp_send - tmp_sstart);
				if (tmp_re == 3
					|| tmp_re == 2
					|| tmp_re == 0) {
					start = tmp_send;
				}
				else {
					start = tmp_sstart;
				}
			}
		}
				
		Caret tmp1 = new Caret();
		Caret tmp2 = new Caret();
		
		MutableLong search_offs = new MutableLong();
		HtmlNode node = runAt(start, search_offs);
		
		while (start < past_last) {

			if (node.hasLinkTarget()) {
				Match span = findSpan(start);
				Assert.check(span != null);
				layoutLine(span.start, tmp1);
				layoutLine(span.start + span.length - 1, tmp2);
				if (tmp1.y < viewport_rect.bottom
					&& tmp2.y + tmp2.height > viewport_rect.top
				) {
					int tmp_left = tmp1.x > tmp2.x ? tmp2.x : tmp1.x;
					int tmp_right = tmp1.x > tmp2.x ? tmp1.x : tmp2.x;
					if (tmp_left < viewport_rect.getBottomRight().x
						&& tmp_right > viewport_rect.getLocation().x
					) {
						boolean repaint = scrollToCaret(tmp2);
						setSelection(
							span.start + span.length,
							span.start,
							false
						);
						if (repaint) {
							applyViewport(viewport);
							updateCaret();
						}
						if (t_atom)
							guard.end();
						return true;
					}	
				}
				else if (tmp1.y >= viewport_rect.bottom)
					break;
			}

			// Only the first node can be entered mid-way, so search_offs is cleared once used and
			// later steps add whole node lengths.
			start += (node.getNodeLength() - (int)search_offs.value);
			search_offs.value = 0;
			node = node.getNextNode();
		}

		if (node == null)
			eof.value = true;
		
		if (t_atom)
			guard.end();

		return false;
	}
	
	/**
	 * Counterpart of moveLineUp at the bottom edge: it takes the line at scroll.y plus viewport
	 * height and scrolls down with a negative amount. Here forward picks the line at the edge and
	 * backward the line after it; forward then subtracts that line height from the viewport height
	 * for a page step.
	 */
	public boolean moveLineDown(boolean find_next, boolean forward) {
		if (root == null)
			return false;
		boolean t_atom = guard.begin();
		
		BoolRef eof = new BoolRef(false);
		if (find_next) {
			if (findForward(eof)) {
				if (t_atom)
					guard.end();
				return true;
			}
		}

		int display_y = getScrollY() + viewport.height();
		LayoutBox l_node = root.findDeepestAt(display_y);
		int l_index = 0;
		int delta_y = 0;
		if (l_node != null) {
			if (l_node.getBaseOffset() != 0) {
				int l_y = l_node.getInnerTop();
				for (l_index = 0; l_index < l_node.getBaseOffset(); l_index++) {
					l_y += l_node.heightFor(l_index);
					if (l_y >= display_y)
						break;
				}
					
				if (l_index == l_node.getBaseOffset())
					l_index--;
					
				if (!forward) {
					if (l_index < l_node.getBaseOffset() - 1)
						delta_y = l_node.heightFor(l_index + 1);
					else {
						LayoutBox next = l_node.nextInTree();
						while (next != null) {
							while (next != null && next.getHeight() == 0) 
								next = next.nextInTree();
							if (next == null || next.getFirstChild() == null)
								break;
							next = next.getFirstChild();
						}
						if (next != null)	
							delta_y = next.getBaseOffset() == 0 ?
									measureEmpty() : next.heightFor(0);
						else
							delta_y = 0;
					}
				}
				else {
					delta_y = l_node.heightFor(l_index);
				}
					
			}
			else
				delta_y = measureEmpty();
			if (delta_y != 0) {
				if (forward)
					delta_y = viewport.height() - delta_y;
			}
			else 
				delta_y = 0;
		}
		else
			delta_y = 0;
		boolean repaint = false;
		if (delta_y != 0) {
			if (scrollVertically(-delta_y) != 0)
				repaint = true;
		}

		if (find_next) {
			if (findForward(eof)) {
				if (t_atom)
					guard.end();
				return true;
			}
		}
		
		// If nothing scrolled and content remains below the view, a large negative amount scrolls
		// to the bottom, since scrollVertically clamps it.
		if (!repaint && getContentHeight() > viewport.height() &&
			getScrollY() + viewport.height () < getContentHeight()) {
			if (scrollVertically(getScrollY() - getContentHeight()) != 0)
				repaint = true;
		}
		
		if (selectionLength() != 0 && !repaint && eof.value) {
			setSelection(cursor, cursor, false);
			repaint = true;
		}
		
		if (t_atom)
			guard.end();

		return repaint;
	}

	/*
	 * Returns the offset of a current cursor 
	 */
	public int getCursor() {
		return cursor;
	}
	
	/**
	 * Scrolls horizontally by spicified amount. If scroll distance
	 * is too large it gets trimmed. Returns the actual scroll distance.
	 */
	public int scrollHorizontally(int amount) {
		// Uses the same sign and clamping rules as scrollVertically, applied to scroll.x and
		// content width, without the extra clamp after the move.
		if (getContentWidth() < viewport.width()) {
			return 0;
		}
		if (amount < 0) {
			if (scroll.x - amount > getContentWidth() - viewport.width()) {
				amount = scroll.x + viewport.width() - getContentWidth();
			}
		}
		else {
			if (scroll.x - amount < 0) {
				amount = scroll.x;
			}
		}
		scroll.x -= amount;
		
		if (amount != 0) {
			boolean flag = guard.begin();
			applyViewport(viewport);
			updateCaret();
			if (flag)
				guard.end();
		}
		return amount;
	}

	/**
	 * Repaints the characters between two offsets, given in either order, box by box from the box
	 * holding the lower offset. In each box, lines ending before the offset only push y down, and
	 * the lines after add their heights until count characters are covered. Each rectangle is one
	 * pixel wider than the box's inner width on each side and is moved to surface coordinates by
	 * the viewport origin minus scroll.
	 */
	void markDirty(int start, int end) {
		if (start == end)
			return;

		int offset = Math.min(start, end);
		int count = Math.max(start, end) - offset;
		
		MutableLong internal = new MutableLong();
		LayoutBox l_index = findNode(offset, internal);
		while (count > 0) {
			Assert.check(l_index != null);
			int x = viewport.left - getScrollX() + l_index.getInnerLeft();
			int y = viewport.top - getScrollY() + l_index.getInnerTop();
			int width = l_index.getInnerWidth() + 2;
			int base = x - 1;
			int h_dispatch = 0;
			int i = 0; 
			while (i < l_index.getBaseOffset()) {
				// widthFor(i) is line i's character count; internal drops to 0 once the starting
				// line is reached, so later boxes start at their first line.
				if (l_index.widthFor(i) < internal.value) {
					internal.value -= l_index.widthFor(i);
					y += l_index.heightFor(i);
				}
				else {
					h_dispatch += l_index.heightFor(i);
					if (count < l_index.widthFor(i) - internal.value) {
						count = 0;
						break;
					}
					count -= (l_index.widthFor(i) - internal.value); 
					internal.value = 0;
				}
				i++;
			}
			applyViewport(new Rect2(base, y, width, h_dispatch));
			l_index = l_index.nextInTree();
		}
	}
	
	/**
	 * Sets cursor to after and anchor to before. Only with caret_visible set and a box found is
	 * the view scrolled to the caret; otherwise just the changed selection is invalidated, even if
	 * the caret lies outside the view.
	 */
	public void setSelection(int after, int before, boolean caret_visible) {
		boolean t_atom = guard.begin();
		Assert.check(after <= getTotalLength());
		Assert.check(before <= getTotalLength());
		int old_cursor = cursor;
		int old_selection_end = anchor;
		anchor = before;
		cursor = after;
		layoutLine(cursor, caret);
		if (caret_visible && caret.node != null) {
			if (scrollToCaret(caret)) {
				applyViewport(viewport);
			}
			else {
				invalidateRange(old_cursor, old_selection_end, after, before);
			}
		}
		else {
			invalidateRange(old_cursor, old_selection_end, after, before);
		}
		updateCaret();
		if (t_atom)
			guard.end();
	}

	/**
	 * Moves the cursor for spicified amount. If preserve_selection is set to
	 * false, current selection is reset. Returns true if cursor has moved.
	 */
	public boolean advanceCursor(int amount, boolean preserve_selection) {
		// Clamps the move to the document end and returns false only when the cursor is already
		// there; the repaint and caret steps are those of setCursor.
		int old_cursor = cursor;
		int old_selection = anchor;
		if (cursor == getTotalLength()) {
			return false;
		}
		if (cursor + amount > getTotalLength()) {
			amount = getTotalLength() - cursor;
		}
		cursor += amount;
		if (!preserve_selection)
			anchor = cursor;
		boolean t_atom = guard.begin();
		layoutLine(cursor, caret);
		if (scrollToCaret(caret)) {
			applyViewport(viewport);
		}
		else {
			invalidateRange(old_cursor, old_selection, cursor, anchor);
		}
		updateCaret();
		if (t_atom)
			guard.end();
		return true;
	}
	
	/**
	 * Converts a surface point to a global offset by adding scroll, subtracting the viewport
	 * origin and hit-testing the root. The result is the hit box's getAbsoluteTop, plus the
	 * lengths of the elements from the box's element up to the hit element, plus the offset inside
	 * it. Returns 0 without a document and -1 when nothing is hit.
	 */
	public int offsetAt(int x, int y, boolean locate_image) {
		if (root == null)
			return 0;
		boolean t_atom = guard.begin();
		int abs_x = x + getScrollX();
		int abs_y = y + getScrollY();

		int hit_test_x = (abs_x - viewport.left);
		int hit_test_y = (abs_y - viewport.top);
		
		Assert.check(root != null);
		
		LayoutBox.HitResult hit_result = new LayoutBox.HitResult();
		LayoutBox l_node = root.hitTest(guard, hit_test_x, hit_test_y, hit_result, locate_image); 
		if (l_node == null) {
			if (t_atom)
				guard.end();
			return -1;
		}

		int offset = l_node.getAbsoluteTop();
		HtmlNode text = l_node.getElement();
		while (text != hit_result.element) {
			offset += text.getNodeLength();
			text = LayoutBox.findNextElement(text, null);
		}
		offset += hit_result.offset;
		if (t_atom)
			guard.end();
		return offset;
	}
	
	/**
	 * Checks attr on the node at offset and then on each ancestor, returning the nearest non-null
	 * value, or null.
	 */
	public String textAt(int offset, int attr) {
		MutableLong length_rem = new MutableLong();
		HtmlNode run = runAt(offset, length_rem);
		String value = null;
		
		while (value == null && run != null) {
			value = run.getAttribute(attr);
			run = run.getParent();
		}
		return value;
	}

	public void scrollToY(int amount) {
		// Passing the difference leaves scroll.y at amount, within the limits: from 300,
		// scrollToY(100) scrolls by 200 and ends at 100.
		scrollVertically(getScrollY() - amount);
	}

	/**
	 * Re-lays out at fixedWidth, recomputes the caret, scrolls to it and clamps scroll.y, without
	 * repainting. A layout failure resets the view and returns false; with no document it does
	 * nothing and returns true.
	 */
	public boolean refresh() {
		if (root != null) {
			boolean t_atom = guard.begin();
			root.setExtent(fixedWidth, 0);
			if (!root.layout(guard)) {
				reset();
				if (t_atom)
					guard.end();
				return false;
			}
			layoutLine(cursor, caret);
			scrollToCaret(caret);
			if (scroll.y > getContentHeight() - viewport.height()) {
				scroll.y = getContentHeight() - viewport.height();
				if (scroll.y < 0)
					scroll.y = 0;
			}
			if (t_atom)
				guard.end();
		}
		return true;
	}
	
	public boolean moveForward(int distance, boolean preserve_selection) {
		if (distance <= 0)
			return false;
		int old_cursor = cursor;
		int old_selection = anchor;
		if (cursor == getTotalLength()) {
			return false;
		}

		boolean t_atom = guard.begin();

		MutableLong hit_offset = new MutableLong();
		LayoutBox hit = root.hitTestX(cursor, hit_offset);
		if (hit == null) {
			if (t_atom)
				guard.end();
			return false;
		}

		// line_offset is the global offset of the box's first character; the loop then finds the
		// cursor's line index and the characters before that line.
		int line_offset = cursor - (int) hit_offset.value;
		int corrected_width = 0;
		int line_run_index = hit.getBaseOffset();
		int offset = 0;

		for (int i = 0; i < hit.getBaseOffset(); i++) {
			if (hit_offset.value < hit.widthFor(i)) {
				offset = (int)hit_offset.value;
				line_run_index = i;
				break;
			}
			hit_offset.value -= hit.widthFor(i);
			corrected_width += hit.widthFor(i);
		}

		// move between lines or blocks

		while (line_run_index + distance >= hit.getBaseOffset()) {
			LayoutBox next = hit.findOverlappingPrev();
			while (next != null && next.getBaseOffset() == 0) 
				next = next.findOverlappingPrev();
			if (next == null) {
				distance = hit.getBaseOffset() - line_run_index - 1;
				break;
			}
			distance -= hit.getBaseOffset() - line_run_index;
			hit = next;
			line_run_index = 0;
			line_offset = hit.getAbsoluteTop();
			corrected_width = 0;
		}

		while (distance > 0) {
			distance -= 1;
			corrected_width += hit.widthFor(line_run_index);
			line_run_index++;
		}

		// Adds the kept column, or the target line's width when that is smaller.
		cursor = line_offset + corrected_width + (hit.widthFor(line_run_index) < offset ? hit.widthFor(line_run_index) : offset);
		
		if (cursor == old_cursor) {
			if (t_atom)
				guard.end();
			return false;
		}
		if (!preserve_selection) {
			anchor = cursor;
		}
		layoutLine(cursor, caret);
		if (scrollToCaret(caret)) {
			applyViewport(viewport);
		}
		else {
			invalidateRange(old_cursor, old_selection, cursor, anchor);
		}

		updateCaret();
		
		if (t_atom)
			guard.end();
		
		return true;
	}

	public void repaint() {
		setViewport(viewport);
	}

	public void scrollToX(int amount) {
		scrollHorizontally(getScrollX() - amount);
	}

	public boolean moveBackward(int distance, boolean preserve_selection) {
		int old_cursor = cursor;
		int old_selection = anchor;
		if (cursor == 0) {
			return false;
		}

		boolean t_atom = guard.begin();

		MutableLong hit_offset = new MutableLong();
		LayoutBox hit = root.hitTestX(cursor, hit_offset);
		if (hit == null) {
			if (t_atom)
				guard.end();
			return false;
		}

		int line_offset = cursor - (int) hit_offset.value;
		int corrected_width = 0;
		int line_run_index = hit.getBaseOffset();
		int offset = 0;

		for (int i  = 0; i < hit.getBaseOffset(); i++) {
			if (hit_offset.value < hit.widthFor(i)) {
				offset = (int)hit_offset.value;
				line_run_index = i;
				break;
			}
			hit_offset.value -= hit.widthFor(i);
			corrected_width += hit.widthFor(i);
		}

		// move between lines or blocks

		while (line_run_index < distance) {
			LayoutBox next = hit.findOverlappingSibling();
			while (next != null
				&& next.getBaseOffset() == 0) 
				next = next.findOverlappingSibling();
			if (next == null) {
				distance = line_run_index;
				break;
			}
			distance -= (line_run_index + 1);
			hit = next;
			line_run_index = hit.getBaseOffset() - 1;
			line_offset = hit.getAbsoluteTop();
			corrected_width = hit.getContentWidth() - hit.widthFor(line_run_index);
		}

		while (distance > 0) {
			distance -= 1;
			line_run_index--;
			corrected_width -= hit.widthFor(line_run_index);
		}

		cursor = line_offset + corrected_width + (hit.widthFor(line_run_index) < offset ? hit.widthFor(line_run_index) : offset);
		
		if (cursor == old_cursor) {
			if (t_atom)
				guard.end();
			return false;
		}
		if (!preserve_selection) {
			anchor = cursor;
		}
		layoutLine(cursor, caret);
		if (scrollToCaret(caret)) {
			applyViewport(viewport);
		}
		else {
			invalidateRange(old_cursor, old_selection, cursor, anchor);
		}

		updateCaret();
		
		if (t_atom)
			guard.end();

		return true;
	}
	
	/**
	 * Releases the layout tree, detaches the document when owned, and zeroes scroll and selection;
	 * caret keeps its old values until the next layoutLine.
	 */
	public void reset() {
		if (root != null) {
			root.reset();
			root = null;
		}
		if (text != null) {
			if (ownsText) {
				text.detach();
			}
			text = null;
		}
		scroll.x = 0;
		scroll.y = 0;
		anchor = 0;
		cursor = 0;
	}

	/**
	 * Puts the y position of offset at the top of the view, clamped to the content, and resets
	 * scroll.x only when the root is exactly as wide as the viewport; offset 0 resets both axes.
	 * Then repaints and places the caret.
	 */
	public void scrollToOffset(int offset) {
		if (root == null)
			return;

		boolean t_atom = guard.begin();
		if (offset != 0) {
			Point2 pt = root.getPositionAt(guard, offset);
			scroll.y = pt.y;
			if (scroll.y > getContentHeight() - viewport.height()) {
				scroll.y = getContentHeight() - viewport.height();
				if (scroll.y < 0)
					scroll.y = 0;
			}
			if (root.getWidth() == viewport.width())
				scroll.x = 0;
		}
		else {
			scroll.x = 0;
			scroll.y = 0;
		}
		applyViewport(viewport);
		updateCaret();
		if (t_atom)
			guard.end();
	}
	
	public int getContentHeight() {
		if (root == null)
			return 0;
		else
			return root.getHeight();
	}

	/**
	 * Finds the nearest ancestor of type 7 of the run at offset and measures the text it covers.
	 * start moves back over each node between that run and the ancestor in getPreviousNode order,
	 * and length adds those nodes plus each node from the ancestor's deepest last descendant back
	 * to the run. before and after come from the ancestor's attributes 1 and 2; null when there is
	 * no run or no such ancestor.
	 */
	public Match findSpan(int offset) {
		MutableLong internal = new MutableLong();
		HtmlNode run = runAt(offset, internal);
		HtmlNode first = run;

		if (run == null) {
			return null;
		}
		
		while (run != null) {
			if (run.getType() == 7) {
				Match value = new Match();
				value.start = (int) (offset - internal.value);
				value.length = first.getNodeLength();
				HtmlNode run2 = first.getPreviousNode();
				while (run2 != run) {
					value.start -= run2.getNodeLength();
					value.length += run2.getNodeLength();
					run2 = run2.getPreviousNode();
				}
				HtmlNode run3 = run;
				while (run3.getLastChild() != null)
					run3 = run3.getLastChild();
				while (run3 != first) {
					value.length += run3.getNodeLength();
					run3 = run3.getPreviousNode(); 
				}
				value.before = run.getAttribute(1);
				value.after = run.getAttribute(2);
				return value;
			}
			run = run.getParent();
		}
		return null;
	}
	
	public int getContentWidth() {
		if (root == null)
			return 0;
		else
			return root.getWidth();
	}
	
	/**
	 * Requires a loaded document; the content position is moved into surface coordinates the same
	 * way updateCaret moves the caret.
	 */
	public Point2 getPointAt(int offset) {
		Assert.check(root != null);
		Point2 pt = root.getPositionAt(guard, offset);
		pt.x += viewport.left - getScrollX();
		pt.y += viewport.top - getScrollY();
		return pt;
	}
	
	public int getScrollX() {
		return scroll.x;
	}
	
	/**
	 * Finds the word around offset and extends it across neighbouring type 1 runs. When the word
	 * starts its run, the trailing word of each earlier run is added until a run holds a break or
	 * a container node is met; when it ends its run, the same is done forward. Empty runs are
	 * skipped. Returns null off a type 1 run or on a break character.
	 */
	public Match findSpanAt(int offset) {
		MutableLong internal = new MutableLong();
		HtmlNode run = runAt(offset, internal);
		
		if (run == null) {
			return null;
		}
		if (run.getType() != 1) {
			return null;
		}

		MutableLong word_offset = new MutableLong();
		MutableLong length = new MutableLong();
		wordAt((int)internal.value, run.getText(), word_offset, length);
		if (length.value == 0) {
			return null;
		}
		// Subtracts how far offset sits into the word: offset 105 at index 5 of a run whose word
		// starts at index 3 gives start 103.
		int start = (int) (offset - (internal.value - word_offset.value));

		int end = (int) (start + length.value);
		
		if (word_offset.value == 0) {
			HtmlNode run_prev = run.getPreviousNode();
			while (run_prev != null) {
				if (run_prev.getType() == 1) {
					
					if (run_prev.getNodeLength() == 0) {
						run_prev = run_prev.getPreviousNode();
						continue;
					}
					
					MutableLong tmp_offs = new MutableLong();
					MutableLong tmp_len = new MutableLong();
					wordAt(run_prev.getNodeLength() - 1, run_prev.getText(), tmp_offs, tmp_len);
					start -= tmp_len.value;
					
					if (tmp_len.value < run_prev.getNodeLength()) {
						break;										
					}
				}
				else if (run_prev.isContainer()) {
					break;
				}
				run_prev = run_prev.getPreviousNode();
			}
		}
		
		if (run.getNodeLength() == word_offset.value + length.value) {
			run = run.getNextNode();
			while (run != null) {
				if (run.getType() == 1) {

					if (run.getNodeLength() == 0) {
						run = run.getNextNode();
						continue;
					}
					
					MutableLong tmp_offs = new MutableLong();
					MutableLong tmp_len = new MutableLong();
					wordAt(0, run.getText(), tmp_offs, tmp_len);
					end += tmp_len.value;
					
					if (tmp_len.value < run.getNodeLength()) {
						break;										
					}
				}
				else if (run.isContainer()) {
					break;
				}
				run = run.getNextNode();
			}
		}
		
		if (end == start)
			return null;
		
		Match span = new Match();
		span.start = start;
		span.length = end - start;
		span.before = null;
		span.after = null;
		return span;
	}
	
	public int getScrollY() {
		return scroll.y;
	}
	
	/**
	 * The root's content width is the document length in characters.
	 */
	public int getTotalLength() {
		if (root != null)
			return root.getContentWidth();
		else
			return 0;
	}

	/**
	 * Returns first visible offset in document's global character coordinates
	 * or zero if document is empty.
	 */
	public int getFirstVisibleOffset() {
		// From the deepest box at the top scroll line, finds the first box overlapping the view
		// horizontally, its first line whose top is at or below scroll.y, and in that line the
		// first character whose x lies in the visible range; if none does, x ends at the line's
		// end. Returns the total length when no box qualifies.
		if (root == null)
			return 0;
		boolean t_atom = guard.begin();
		LayoutBox l_node = root.findDeepestAt(getScrollY());
		while (l_node != null) {
			if (l_node.getInnerLeft() + l_node.getInnerWidth() >= getScrollX()
				&& l_node.getInnerLeft() <= getScrollX() + getViewportWidth()) {
				int line_length = l_node.getBaseOffset();
				int y = l_node.getInnerTop(); 
				int corrected_width = 0;
				for (int i = 0; i < line_length; i++) {
					if (y >= getScrollY()) {
						int x = corrected_width;
						while (x < corrected_width + l_node.widthFor(i)) {
							Point2 point = l_node.getPositionAt(guard, x);
							if (point.x >= getScrollX() && point.x <= getScrollX() + getViewportWidth())
								break;
							x++;
						}
						int result = x + l_node.getAbsoluteTop();
						if (t_atom)
							guard.end();
						return result;
					}
					y += l_node.heightFor(i);
					corrected_width += l_node.widthFor(i);
				}
			}
			l_node = l_node.nextInTree();
		}
		if (t_atom)
			guard.end();
		return getTotalLength();
	}

	/**
	 * Returns offset in document's global character coordinates of the last
	 * visible character, or -1 if no character is visible.
	 */
	public int getLastVisibleOffset() {
		// Walks leaf boxes backward from the last, keeping fictional_offset as the global start of
		// the current leaf by subtracting each leaf's length and, when climbing to a parent, the
		// lengths of the elements before its first child. In the first leaf overlapping the view
		// it tests characters from the end until one's position lies inside the view.
		boolean t_atom = guard.begin();
		LayoutBox last = root;
		Rect2 control_rect = new Rect2(getScrollX(), getScrollY(), viewport.width(), viewport.height());
		
		int fictional_offset = getTotalLength();
		
		while (last != null) {
			if (last.getLastChild() == null) {
				fictional_offset -= last.getContentWidth();
				Rect2 line_intersection = control_rect.intersect(last.left, last.top, last.right, last.bottom);
				if (line_intersection.width() != 0 && line_intersection.height() != 0) {
					int glyph = last.getContentWidth();
					int line_y = last.getInnerTop();
					for (int x = last.getBaseOffset(); x != 0 && control_rect.bottom < line_y; x--) {
						line_y -= last.heightFor(x - 1);
						glyph -= last.widthFor(x - 1);
					}
					int glyphs_seek = glyph;
					while (glyphs_seek != 0) {
						Point2 point = last.getPositionAt(guard, glyphs_seek - 1);
						glyphs_seek--;
						if (control_rect.contains(point.x, point.y)) {
							if (t_atom)
								guard.end();
							return fictional_offset + glyphs_seek;
						}
					}
				}
				// step to the previous box, leaving the parents whose content is exhausted
				while (true) {
					if (last.getPrevSibling() != null) {
						last = last.getPrevSibling();
						break;
					}
					else {
						last = last.getParent();
						if (last == null)
							break;
						HtmlNode rewind = last.getElement();
						while (rewind != last.getFirstChild().getElement()) {
							fictional_offset -= rewind.getNodeLength();
							rewind = rewind.getNextNode(); 
						}
					}
				}
			}
			else
				last = last.getLastChild();
		}
		
		if (t_atom)
			guard.end();
		
		return -1;
	}
	
	/**
	 * Moves the caret from content to surface coordinates: viewport origin added, scroll
	 * subtracted.
	 */
	void updateCaret() {
		surface.placeCaret(caret.x + viewport.left - getScrollX(),
			caret.y + viewport.top - getScrollY(), caret.height);
	}
	
	/**
	 * Twice the padding font size; used as the scroll step for boxes that have no lines.
	 */
	int measureEmpty() {
		guard.selectFont(padding.indent, padding.align, padding.keepFlags,
			padding.tabStop);
		return guard.getSize() << 1;
	}
	
	public int getViewportWidth() {
		return viewport.width();
	}

	public int getViewportX() {
		return viewport.left;
	}

	public int getViewportY() {
		return viewport.top;
	}	
	
	/**
	 * Returns the field itself, so changes to it affect later caret heights and empty-line steps.
	 */
	public CharFormat getPadding() {
		return padding;
	}

}
