/*
 * Chooses and applies the app's colour theme from the "theme" shared preference, and offers static
 * helpers that other screens use to read the theme state. onCreate calls loadTheme, which stores a
 * default name on first run and hands it to applyTheme. applyTheme resolves "auto" to "dark" in
 * system night mode or to the edition's theme otherwise, colours the navigation bar, maps the name
 * to a style and can recreate the activity. isDarkTheme, getTextColor and resolveAttrData read the
 * same preference and theme for views.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.views.ThemesListPreference;

public class ThemeActivity extends AppCompatActivity {
    /**
     * The true argument makes resolveAttribute follow references, so the returned data is the
     * final value, e.g. a packed colour int for a colour attribute.
     */
    public static int resolveAttrData(Context context, int attribute) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attribute, typedValue, true);
        return typedValue.data;
    }

    // Only a few colors get another shade when inverted; all others are kept.
    public static long invertColor(boolean inverted, long color) {
        // Only exact matches are remapped. A value outside the listed ones, such as one with bits
        // above the low 24 set, comes back as given.
        if (inverted) {
            if (color == 14148540L)
                return 14148540L;
            else if (color == 15790320L)
                return 15790320L;
            else if (color == 15921906L)
                return 15921906L;
            else if (color == 16448250L)
                return 16448250L;
            else if (color == 9815511L)
                return 9815511L;
            else if (color == 11393254L)
                return 11393254L;
            else if (color == 12111076L)
                return 12111076L;
            else if (color == 14725375L)
                return 14725375L;
            else if (color == 15658209L)
                return 5460818L;
            else if (color == 16777215L)
                return 0L;
            else if (color == 0L)
                return 16777215L;
            else if (color == 3563409L)
                return 3563409L;
            else if (color == 13369344L)
                return 13369344L;
            else if (color == 255L)
                return 255L;
            else if (color == 6684672L)
                return 6684672L;
            else if (color == 7773244L)
                return 7773244L;
            else if (color == 8396832L)
                return 8396832L;
            else if (color == 8405056L)
                return 8405056L;
            else if (color == 12603469L)
                return 12603469L;
            else if (color == 14904330L)
                return 14904330L;
            else if (color == 16225862L)
                return 16225862L;
            else if (color == 16711680L)
                return 16711680L;
            else if (color == 2105376L)
                return 2105376L;
            else if (color == 4210752L)
                return 4210752L;
            else if (color == 6244730L)
                return 6244730L;
            else if (color == 6497315L)
                return 16420492L;
            else if (color == 8388608L)
                return 8388608L;
        }
        return color;
    }

    private static boolean isAutoTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The null default means a preference that was never written does not count as auto.
        return "auto".equals(preferences.getString("theme", null));
    }

    private void loadTheme() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themeName = preferences.getString("theme", null);

        // On first launch no preference exists, so the default is computed and saved. Later reads
        // in isAutoTheme and isDarkTheme then see the same name; apply updates the in-memory
        // preferences at once and writes to disk in the background.
        if (themeName == null) {
            themeName = getDefaultTheme(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("theme", themeName);
            editor.apply();
        }

        applyTheme(themeName, false);
    }

    private void updateNavigationBar(String themeName) {
        // setNavigationBarColor exists only from API 21, so older devices skip it. Only "dark"
        // changes the bar; other themes leave the window's colour as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Window window = getWindow();

        if ("dark".equals(themeName) && window != null) {
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    private String resolveAutoTheme(String themeName) {
        // When the stored preference is "auto", the argument is ignored and the stored preference
        // decides. If "auto" is passed while the preference holds another name, "auto" comes back
        // unchanged, and applyTheme then sets no style.
        if (isAutoTheme(this)) {
            if (isSystemNightMode(this)) {
                themeName = "dark";
            } else {
                themeName = getThemeName(this);
            }
        }
        return themeName;
    }

    public static String getThemeName(Context context) {
        // Editions are tested in a fixed order, primary before secondary, and the first match
        // wins. With none matching the result is "blue-light".
        if (MSDictApp.isPrimaryBlueLightEdition(context))
            return "blue-light";
        if (MSDictApp.isBlueDarkEdition(context))
            return "blue-dark";
        if (MSDictApp.isPrimaryOrangeEdition(context))
            return "orange";
        if (MSDictApp.isPrimaryRedEdition(context))
            return "red";
        if (MSDictApp.isSecondaryBlueLightEdition(context))
            return "blue-light";
        if (MSDictApp.isSecondaryOrangeEdition(context))
            return "orange";
        if (MSDictApp.isSecondaryRedEdition(context))
            return "red";

        return "blue-light";
    }

    public static String getDefaultTheme(Context context) {
        // "auto" is the default only where the theme list offers it.
        return ThemesListPreference.isAutoThemeAvailable(context)
                ? "auto"
                : getThemeName(context);
    }

    public static boolean isDarkTheme(Context context) {
        // The theme counts as dark when the preference is "dark", or when it is "auto" and the
        // system is in night mode.
        boolean systemNightMode = isAutoTheme(context) && isSystemNightMode(context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String themeName = preferences.getString("theme", null);

        return "dark".equals(themeName) || systemNightMode;
    }

    public static boolean isSystemNightMode(Context context) {
        // Only the night bits of uiMode are compared; undefined counts as day.
        switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
                return false;

            case Configuration.UI_MODE_NIGHT_YES:
                return true;

            default:
                return false;
        }
    }

    public static int getTextColor(Context context) {
        if (isDarkTheme(context))
            return Color.DKGRAY;
        else
            return Color.LTGRAY;
    }

    public void applyTheme(String newTheme, boolean recreate) {

        String resolvedThemeName = resolveAutoTheme(newTheme);
        updateNavigationBar(resolvedThemeName);

        // -1 marks a name that matches no case, e.g. an unresolved "auto". setTheme is then
        // skipped and the current theme stays.
        int themeStyle = -1;
        switch (resolvedThemeName) {
            case "blue-dark":
                themeStyle = R.style.Theme_MSDict_BlueDark;
                break;

            case "red":
                themeStyle = R.style.Theme_MSDict_Red;
                break;

            case "blue-light":
                themeStyle = R.style.Theme_MSDict_BlueLight;
                break;

            case "orange":
                themeStyle = R.style.Theme_MSDict_Orange;
                break;

            case "dark":
                themeStyle = R.style.Theme_MSDict_Dark;
                break;
        }

        if (themeStyle != -1) {
            setTheme(themeStyle);
        }

        // Recreating rebuilds the activity so that views already inflated pick up the new theme.
        // The call from onCreate passes false because nothing is inflated yet.
        if (recreate) recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so views inflate with it. In dark mode
        // loadTheme picks Theme_MSDict_Dark, an AppCompat theme as this activity needs.
        loadTheme();

        super.onCreate(savedInstanceState);
    }


}
