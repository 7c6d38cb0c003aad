/*
 * Static display helpers. They convert between px and dp using the system-wide density, read the
 * window size, hide the system bars, and lock or release orientation. OcrCaptureActivity uses them
 * to run full screen in portrait and to undo the lock on multi-pane layouts.
 */
package com.fenlerel.msdict.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.fenlerel.msdict.viewer.R;

public class DisplayUtils {
    public static float pxToDp(float px) {
        // Uses the system density, not an activity's. Example: at density 2.0, 300 px gives 150
        // dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void hideSystemUi(Window window) {
        View decorView = window.getDecorView();
        int uiOptions;
        // From KitKat on, the navigation bar is hidden in sticky immersive mode, so a swipe shows
        // it only briefly. Older releases get a fixed flag value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            uiOptions = 8;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    public static boolean isMultiPaneLayout(Context context) {
        // Comes from a boolean resource, so the result depends on which resource qualifiers match
        // the current configuration.
        return context.getResources().getBoolean(R.bool.multi_pane_layout);
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
