/*
 * Turns D-pad and Enter key presses into actions on the article's document view. Up and down move
 * by lines, and left and right scroll sideways. Center or Enter follows the link span at the
 * current selection by handing it to the article view. Each movement helper scales its step by the
 * key event's repeat count, so a held key moves further per event.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.drawing.TextView2;

public class DefaultKeyHandler implements KeyHandler {

	protected final int repeatLimit = 20;

	@Override
	public boolean onKey(int keyCode, KeyEvent event, ArticleView articleView) {
		boolean res = false;
		TextView2 docView = articleView.getDocView();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			res =  movePrevious(event.getRepeatCount(), docView);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			res =  moveNext(event.getRepeatCount(), docView);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			res =  scrollLeft(event.getRepeatCount(), docView);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			res =  scrollRight(event.getRepeatCount(), docView);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Enter only acts when text is selected and the span at the selection start has a
			// non-null before value. Three characters from the span start go along with it. The
			// key is reported as handled either way.
			if (docView.selectionLength() > 0) {
				int selPos = docView.selectionStart();
				TextView2.Match match = docView.findSpan(selPos);
				if (match != null && match.before != null) {
					String text = docView.textAt(match.start, 3);
					articleView.notifyLink(match.before, text);
				}
			}
			res = true;
			break;
		}
		return res;
	}

	protected boolean moveNext(int count, TextView2 docView) {
		boolean res = false;
		int i = count;
		while (docView.moveLineDown(true, false)) {
			res = true;
			// The counter is checked after each successful move, so a repeat count of 0 moves one
			// line and 2 moves up to three. The loop stops early once the view cannot move, and it
			// returns false only if no line was moved.
			if (i-- <= 0) {
				break;
			}
		}
		return res;
	}

	protected boolean movePrevious(int count, TextView2 docView) {
		boolean res = false;
		int i = count;
		while (docView.moveLineUp(true, false)) {
			res = true;
			if (i-- <= 0) {
				break;
			}
		}
		return res;
	}

	protected boolean scrollLeft(int count, TextView2 docView) {
		// The step grows with the repeat count, for example 20 for count 0 and 60 for count 2. The
		// result is true only when the view reports a non-zero scroll. Left passes a positive
		// amount and right a negative one.
		return docView.scrollHorizontally(20 * (count + 1)) != 0;
	}

	protected boolean scrollRight(int count, TextView2 docView) {
		return docView.scrollHorizontally(-20 * (count + 1)) != 0;
	}

}
