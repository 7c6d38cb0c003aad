package com.fenlerel.msdict.viewer.theme;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;

import com.fenlerel.msdict.viewer.R;

/**
 * The theme helpers the drawer and the main screen use: ThemeDrawables and the status bar colour.
 */
public class ThemeUtils extends ThemeDrawables {

	/**
	 * The theme's colorPrimaryDark; black without an activity or when the theme has none.
	 */
	public static int getStatusBarColor(Activity activity) {
		if (activity != null) {
			TypedValue typedValue = new TypedValue();
			if (activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true))
				return typedValue.data;
		}
		return Color.BLACK;
	}
}
