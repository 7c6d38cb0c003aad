/*
 * Refreshes the word-of-the-day widget by starting ArticlePreviewService with the WORD_OF_THE_DAY
 * action. When Android O or later forbids a background start, onUpdate stores a preference flag
 * instead, and startWordOfTheDayService starts the service later if that flag is set and a start
 * is allowed.
 */
package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class FeaturedWordsWidget extends AppWidgetProvider {

	static public void startWordOfTheDayService(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean startWotdService = prefs.getBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", false);
		if (startWotdService) {
			Intent startServiceIntent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);
			// The check is the same as in onUpdate. Below O a start is always allowed, and
			// otherwise MSDictApp decides.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MSDictApp.canRunBackgroundService()) {
				context.startService(startServiceIntent);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MSDictApp.canRunBackgroundService()) {
			context.startService(intent);
		} else {
			// The request is stored as a flag instead, for startWordOfTheDayService to act on
			// later.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", true);
			editor.apply();
		}
	}
}
