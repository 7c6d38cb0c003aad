/*
 * Two Robolectric tests. The first sets a remote-config native ad order, asks a SmartNativeAd in a
 * laid-out activity for an ad and expects it to report none and hide; it then expects
 * InterstitialAdManager to have nothing to show and AdActivityAdMob to finish at once. The second
 * logs a plain event and a search through AnalyticsHelper and reads both back, in order, from the
 * analytics instance.
 */
package com.fenlerel.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Ads stay off without fill; analytics events go through AnalyticsHelper. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAdsTest {

	@Test
	public void adsStayOffWithoutFill() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the ad view is created and asked for its next ad.
		FirebaseRemoteConfig.getInstance().setDefaults(
				Collections.<String, Object>singletonMap("article_native_ad", "admob-facebook"));
		SmartNativeAd nativeAd = new SmartNativeAd(activity, null);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(nativeAd);
		// A one-element array lets the anonymous listener record the callback.
		final boolean[] unavailable = {false};
		nativeAd.setSmartNativeAdListener(new SmartNativeAd.SmartNativeAdListener() {
			@Override
			public void onAdLoaded3(Object ad, String adType) {
			}

			@Override
			public void onAdUnavailable() {
				unavailable[0] = true;
			}
		});
		nativeAd.hideAd();
		nativeAd.showNextAd(activity);
		// Runs the callbacks posted on the main looper before the asserts.
		ShadowLooper.idleMainLooper();
		assertTrue(unavailable[0]);
		assertEquals(android.view.View.GONE, nativeAd.getVisibility());

		// An empty remote order leaves the interstitial with nothing to show, and no crash.
		InterstitialAdManager interstitial = new InterstitialAdManager(activity);
		interstitial.loadNext(activity);
		ShadowLooper.idleMainLooper();
		assertFalse(interstitial.showIfReady(activity));

		// The notification ad screen has no ad held, so it closes at once.
		Activity adScreen = Robolectric.buildActivity(AdActivityAdMob.class,
				new Intent().putExtra("AD_NOTIFICATION_TYPE", 301)).setup().get();
		assertTrue(adScreen.isFinishing());
	}

	@Test
	public void analyticsEventsAreLogged() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnalyticsHelper.logSimpleEvent(activity, "Services_Test_Event");
		AnalyticsHelper.logSearch(activity, "word");
		List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
		// The search is the last event logged, and the plain event comes just before it.
		FirebaseAnalytics.LoggedEvent search = events.get(events.size() - 1);
		assertEquals("Services_Test_Event", events.get(events.size() - 2).name);
		assertEquals(FirebaseAnalytics.Event.SEARCH, search.name);
		assertEquals("word", search.params.getString(FirebaseAnalytics.Param.SEARCH_TERM));
	}
}
