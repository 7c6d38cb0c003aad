/*
 * Shows SingleSubscriptionFragment in a bare Robolectric FragmentActivity. After the billing side
 * has had time to answer, it checks that the screen still waits for a price and that
 * BillingManager and MSDictApp report nothing bought or unlocked.
 */
package com.fenlerel.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The store answers unpaid: the buy screen gets no price and nothing unlocks. */
@RunWith(RobolectricTestRunner.class)
public class ServicesStoreTest {

	@Test
	public void buyScreenGetsNoPriceAndNothingUnlocks() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SingleSubscriptionFragment fragment = new SingleSubscriptionFragment();
		fragment.show(activity.getSupportFragmentManager(), SingleSubscriptionFragment.TAG);
		// The looper runs what the show posted, the sleep lets work on other threads reply, and
		// the second idle runs the callbacks they posted.
		ShadowLooper.idleMainLooper();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();

		View view = fragment.getView();
		// With no price loaded, the price spinner stays up and the buy button stays hidden.
		assertEquals(View.VISIBLE, view.findViewById(R.id.progressPrice).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.buy_button).getVisibility());
		assertFalse(BillingManager.arePricesLoaded());
		assertFalse(BillingManager.isPurchased(activity));
		assertFalse(MSDictApp.isFullyUnlocked(activity));
	}
}
