/*
 * Drives keyboard navigation over the link spans of an article's document view. onKey stores the
 * article view in a field for the length of one call and clears it afterwards, so the select
 * helpers only work while onKey runs. The helpers step the view's cursor and call selectIndex to
 * turn the span under the cursor into the selection. When a search finds nothing, they restore the
 * span at the old selection start. Center or enter reports the selection as a link or as a lookup.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.MutableLong;
import com.fenlerel.drawing.TextView2;

/**
 * Moves the selection between the links of an article with the D-pad keys
 * and follows the selected link on center or enter.
 */
public class ArticleKeyNavigator extends DefaultKeyHandler {
  /**
   * Set only inside onKey; null at all other times.
   */
  ArticleView view;

  /**
   * Starts just after the current selection start and steps forward until selectIndex lands on a
   * span whose start differs from the old one, so offsets inside the same span are skipped. With
   * no selection it picks the first span from the top of the visible area.
   */
  boolean selectNext() {
    TextView2 view = this.view.getDocView();
    if (view.selectionLength() == 0)
      return selectFirstMatch();
    int start_index = view.selectionStart();
    view.setCursor(start_index, false);
    boolean ok = view.moveForward(1, false);
    while (ok) {
      ok = selectIndex(view.getCursor());
      if (ok && view.selectionStart() != start_index)
        break;
      ok = view.advanceCursor(1, false);
    }
    // The walk ended without a new span; reselect the original one so the selection does not stay
    // on a stray cursor position.
    if (!ok)
      selectIndex(start_index);
    return ok;
  }

  /**
   * Mirror of selectNext that steps backwards and, with no selection, falls back to the last span
   * in the visible area.
   */
  boolean selectPrevious() {
    TextView2 view = this.view.getDocView();
    if (view.selectionLength() == 0)
      return selectLastMatch();
    int start_index = view.selectionStart();
    view.setCursor(start_index, false);
    boolean ok = view.moveBackward(1, false);
    while (ok) {
      ok = selectIndex(view.getCursor());
      if (ok && view.selectionStart() != start_index)
        break;
      ok = view.retreatCursor(1, false);
    }
    if (!ok)
      selectIndex(start_index);
    return ok;
  }

  /**
   * Unlike selectNext, this begins at the selection end and accepts the first span found after it.
   */
  boolean selectNextLine() {
    TextView2 view = this.view.getDocView();
    int start_index = view.selectionStart();
    if (view.selectionLength() == 0)
      return selectFirstMatch();
    view.setCursor(view.selectionStart()+view.selectionLength(), false);
    boolean ok;
    do {
      ok = view.advanceCursor(1, false);
      if (!ok)
        break;
      ok = selectIndex(view.getCursor());
    } while (!ok);
    if (!ok)
      selectIndex(start_index);
    return ok;
  }

  boolean selectPreviousLine() {
    TextView2 view = this.view.getDocView();
    int start_index = view.selectionStart();
    if (view.selectionLength() == 0)
      return selectLastMatch();
    view.setCursor(view.selectionStart(), false);
    boolean ok;
    do {
      ok = view.retreatCursor(1, false);
      if (!ok)
        break;
      ok = selectIndex(view.getCursor());
    } while (!ok);
    if (!ok)
      selectIndex(start_index);
    return ok;
  }

  boolean selectFirstMatch() {
    TextView2 view = this.view.getDocView();
    view.setCursor(view.getFirstVisibleOffset(), false);
    for(;;) {
      boolean ok = view.advanceCursor(1, false);
      if (!ok)
        return ok;
      ok = selectIndex(view.getCursor());
      if (ok)
        return ok;
    }
  }

  boolean selectLastMatch() {
    TextView2 view = this.view.getDocView();
    view.setCursor(view.getLastVisibleOffset(), false);
    for(;;) {
      boolean ok = view.retreatCursor(1, false);
      if (!ok)
        return ok;
      ok = selectIndex(view.getCursor());
      if (ok)
        return ok;
    }
  }

  /**
   * Tries findSpan, then findSpanAt. On a hit it places the cursor at the span start and moves it
   * to the end with the flag set, which makes the span the selection. Returns false when neither
   * call finds a span.
   */
  boolean selectIndex(int offs) {
    TextView2 view = this.view.getDocView();
    TextView2.Match m = view.findSpan(offs);
    if (m == null) {
      m = view.findSpanAt(offs);
      if (m == null)
        return false;
    }
    view.setCursor(m.start, false);
    view.setCursor(m.start+m.length, true);
    return true;
  }

  @Override
  public boolean onKey(int keyCode, KeyEvent event, ArticleView view) {
    this.view = view;
    TextView2 tv = view.getDocView();
    boolean result = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_UP:
      result = selectPrevious();
      // With no span further up, the key goes to the inherited scroll helper together with the
      // event's repeat count.
      if (!result)
        result = scrollRight(event.getRepeatCount(), tv);
      break;
    case KeyEvent.KEYCODE_DPAD_DOWN:
      result = selectNext();
      if (!result)
        result = scrollLeft(event.getRepeatCount(), tv);
      break;
    case KeyEvent.KEYCODE_DPAD_LEFT:
      result = selectPreviousLine();
      break;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      result = selectNextLine();
      break;
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_ENTER:
      if (tv.selectionLength() > 0) {
        TextView2.Match m = tv.findSpan(tv.selectionStart());
        // Only a selection that matches a span exactly and has a before value counts as a link;
        // anything else is looked up as plain text, together with attribute 3 of the run at the
        // selection start.
        if (m != null && m.start == tv.selectionStart() &&
            m.length == tv.selectionLength() && m.before != null) {
          String text = tv.textAt(m.start, 3);
          view.notifyLink(m.before, text);
          result = true;
        } else {
          String text = tv.readText(tv.selectionStart(), tv.selectionLength(),
                                    false);
          MutableLong len = new MutableLong();
          String word = tv.runAt(tv.selectionStart(), len).findAttribute(3);
          view.notifyLookup(text, word);
          result = true;
        }
      }
      break;
    }
    this.view = null;
    return result;
  }
}
