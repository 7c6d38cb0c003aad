/*
 * Checks that accepting the offer starts an ad-free period whose length comes from the shipped
 * remote-config defaults, which this test reads as seven days.
 */
package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote config answers from the defaults the app ships (res/xml/default_config.xml). */
@RunWith(RobolectricTestRunner.class)
public class ServicesRemoteConfigTest {

	@Test
	public void acceptedOfferLastsTheShippedAdFreeDays() throws Exception {
		// The singleton is cleared by reflection, so init builds a fresh manager for this test and
		// keeps no state from an earlier one.
		Field offers = AdOfferManager.class.getDeclaredField("instance");
		offers.setAccessible(true);
		offers.set(null, null);
		Context context = RuntimeEnvironment.getApplication();
		AdOfferManager.init(context);
		AdOfferManager.getInstance().setOfficeAccepted(true, false, context);
		assertEquals(LicenseManager.today() + 7, AdOfferManager.getInstance().getAdFreeExpiry());
	}
}
