package com.fenlerel.msdict.viewer;

/**
 * Theme colours and drawables, reached by some screens under this name.
 */
public class ColorUtils {

	public static class ThemeDrawables extends com.fenlerel.msdict.viewer.theme.ThemeDrawables {
	}
}
