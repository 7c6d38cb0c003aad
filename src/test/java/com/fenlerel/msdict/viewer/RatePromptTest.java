/*
 * Tests RatePrompt's show rule and RateDialogFragment against the default shared preferences,
 * where the first-launch time is kept under date_firstlaunch.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rate prompt comes after the code's days and launches, and the rate dialog remembers a rating. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

	@Test
	public void promptWaitsForDaysAndLaunchesAndRatingEndsIt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		RatePrompt.setDaysSinceInstall(prefs, 5);
		assertFalse(RatePrompt.shouldShowRatePrompt(prefs, 1));
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		// Each shouldShowRatePrompt call counts as a launch: with the first launch four days back,
		// calls 2 to 9 say no and the tenth says yes.
		for (int launch = 2; launch < 10; launch++) {
			assertFalse(RatePrompt.shouldShowRatePrompt(prefs, 1));
		}
		assertTrue(RatePrompt.shouldShowRatePrompt(prefs, 1));
		RatePrompt.onRateDialogShown();
		// Once the dialog has been shown, the prompt stays off.
		assertFalse(RatePrompt.shouldShowRatePrompt(prefs, 1));

		// The first-launch time is moved back again, so the rating alone has to keep the prompt
		// off.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		new RateDialogFragment().show(activity.getSupportFragmentManager(), "rate");
		shadowOf(Looper.getMainLooper()).idle();
		RateDialogFragment dialog = (RateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate");
		// Tapping rate now records the rating, and from then on the prompt no longer shows.
		dialog.getView().findViewById(R.id.rate_now).performClick();
		assertFalse(RatePrompt.shouldShowRatePrompt(prefs, 1));
	}
}
