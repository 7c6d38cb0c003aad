package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored theme (light, dark, auto) styles the screens; auto at night is dark. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
	static int primary(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
		return value.data;
	}

	int screenWith(String theme) {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", theme).commit();
		Activity screen = Robolectric.buildActivity(EulaActivity.class).setup().get();
		return primary(screen);
	}

	static int style(int themeResId) {
		return primary(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), themeResId));
	}

	@Test
	public void storedThemeStylesTheScreen() {
		assertEquals(style(R.style.Theme_MSDict_Dark), screenWith("dark"));
		assertEquals(style(R.style.Theme_MSDict_Orange), screenWith("orange"));
		assertEquals(style(R.style.Theme_MSDict_BlueLight), screenWith("auto"));
	}

	@Test
	@Config(qualifiers = "night")
	public void autoThemeIsDarkAtNight() {
		assertEquals(style(R.style.Theme_MSDict_Dark), screenWith("auto"));
	}
}
