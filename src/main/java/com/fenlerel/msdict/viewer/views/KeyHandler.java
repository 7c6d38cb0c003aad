package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * Handles a key pressed in an ArticleView; returns true when the key was consumed.
 */
public interface KeyHandler {
	boolean onKey(int keyCode, KeyEvent event, ArticleView view);
}
