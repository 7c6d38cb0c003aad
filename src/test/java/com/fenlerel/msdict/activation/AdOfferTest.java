/*
 * Checks AdOfferManager against remote-config defaults. With empty settings there is no active
 * offer. With offer "office" and 5 days, acceptance fails until a package of that name is
 * installed. Starting MainActivity then holds the offer pending with an ad-free expiry five days
 * on, and moving the expiry into the past makes logOfferState return false. Each test gets a fresh
 * AdOfferManager, a FeatureFixture and a LicenseManager, and the shipped config is restored
 * afterwards.
 */
package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.fenlerel.msdict.viewer.FeatureFixture;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The partner-app offer needs a configured offer, and its ad-free period ends on the day the code sets. */
@RunWith(RobolectricTestRunner.class)
public class AdOfferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FeatureFixture f;

	/**
	 * Writes both keys as defaults; empty strings mean that no offer is configured.
	 */
	static void setConfig(String offers, String days) {
		Map<String, Object> values = new HashMap<>();
		values.put("offer_apps", offers);
		values.put("ad_free_days_office", days);
		FirebaseRemoteConfig.getInstance().setDefaults(values);
	}

	@Before
	public void freshManagers() throws Exception {
		Field offers = AdOfferManager.class.getDeclaredField("instance");
		offers.setAccessible(true);
		// Clears the singleton so init starts from nothing.
		offers.set(null, null);
		f = new FeatureFixture(tmp);
		f.install(0);
		LicenseManager.create(RuntimeEnvironment.getApplication(), 14, (short) 1, (short) 2, (short) 7);
	}

	@After
	public void shippedConfig() throws Exception {
		f.close();
		// Later tests see the shipped defaults again.
		FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
	}

	@Test
	public void offerNeedsConfigAndAcceptedOfferEndsOnItsDay() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		setConfig("", "");
		AdOfferManager.init(context);
		assertNull(AdOfferManager.getActiveOffer(context));
		assertFalse(AdOfferManager.isCurrentOfferActive(context));

		setConfig("office", "5");
		assertEquals("office", AdOfferManager.getActiveOffer(context));
		AdOfferManager offers = AdOfferManager.getInstance();
		offers.setSelectedOffer("office", true, context);
		// The offer's package is not installed yet, so acceptance returns false.
		assertFalse(AdOfferManager.acceptCurrentOffer(context));

		PackageInfo office = new PackageInfo();
		office.packageName = "com.fenlerel.office";
		shadowOf(context.getPackageManager()).installPackage(office);
		// Back from installing it, the main screen accepts the chosen offer
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		assertEquals("office", offers.getPendingOffer());
		int today = LicenseManager.today();
		// For example, if today is day T, the ad-free period ends on day T + 5.
		assertEquals(today + 5, offers.getAdFreeExpiry());
		assertTrue(AdOfferManager.logOfferState(context));

		Field expiry = AdOfferManager.class.getDeclaredField("adFreeExpiry");
		expiry.setAccessible(true);
		// An expiry one day before today counts as expired.
		expiry.set(offers, today - 1);
		assertTrue(offers.isOfferExpired());
		assertFalse(AdOfferManager.logOfferState(context));
	}
}
