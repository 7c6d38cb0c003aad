/*
 * Tests PurchaseActivity's licence and payment paths through Host, a subclass whose hooks do
 * nothing. Before each test the app is set back to a fresh install and a LicenseManager is
 * created, which the tests reach through LicenseManager.getInstance(). licenceField writes private
 * LicenseManager fields by reflection, and it is used here to move the trial's expiry into the
 * past. config swaps the remote config defaults for the given key and value pairs, and the After
 * method restores the shipped defaults so that no test inherits another test's values.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenlerel.msdict.activation.LicenceTrialTest;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.activation.RegistrationKeyDialog;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The key dialog of an expired trial, and the payment choice and card page. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

	/** The smallest purchase screen: PurchaseActivity with nothing of its own. */
	public static class Host extends PurchaseActivity {
		/**
		 * Every hook is emptied and the licence check is turned off, so the tests see only what
		 * PurchaseActivity itself does.
		 */
		@Override protected boolean isLicenseCheckRequired() { return false; }
		@Override protected void onRegistered() { }
		@Override protected void refreshMenu() { }
		@Override protected void refreshDictionaryList() { }
		@Override protected void updateLicenseState() { }
		@Override protected void onFreeVersion() { }
	}

	/**
	 * The field is looked up on LicenseManager and written on target; a wrong name throws
	 * NoSuchFieldException.
	 */
	static void licenceField(Object target, String name, Object value) throws Exception {
		Field field = LicenseManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Remote config holding just these keys and values. */
	static void config(String... keysAndValues) {
		Map<String, Object> values = new HashMap<>();
		// The arguments are read in pairs: config("a", "1", "b", "2") maps a to "1" and b to "2";
		// an odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		FirebaseRemoteConfig.getInstance().setDefaults(values);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void trialLicence() throws Exception {
		LicenceTrialTest.freshInstall(RuntimeEnvironment.getApplication());
		LicenseManager.create(RuntimeEnvironment.getApplication(), 14, (short) 1, (short) 2, (short) 7);
	}

	@After
	public void shippedConfig() {
		FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
	}

	@Test
	public void expiredTrialKeyDialogClosesAppWhenDismissed() throws Exception {
		// Setting expiryDay to today minus 14 puts the end of the trial in the past before the
		// host starts.
		licenceField(LicenseManager.getInstance(), "expiryDay", LicenseManager.today() - 14);
		Host host = Robolectric.setupActivity(Host.class);
		host.showRedeemDialog(true);
		idle();
		RegistrationKeyDialog keyDialog = (RegistrationKeyDialog) host.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
		AlertDialog dialog = (AlertDialog) keyDialog.getDialog();
		assertTrue(dialog.isShowing());
		assertFalse(host.isFinishing());

		// Cancelling the dialog of an expired trial finishes the host without activating a
		// licence.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(host.isFinishing());
		assertFalse(LicenseManager.getInstance().isActivated());
	}

	@Test
	public void paymentChoiceAndCardPageNeverSucceed() throws Exception {
		// google-card offers both payment choices, and web_checkout_timeout sets the card page's
		// own timeout.
		config("payment_method", "google-card", "web_checkout_timeout", "30");
		Host host = Robolectric.setupActivity(Host.class);
		host.purchaseOneTime();
		idle();
		PaymentMethodFragment methods = (PaymentMethodFragment) host.getSupportFragmentManager().findFragmentByTag(PaymentMethodFragment.TAG);
		// With a store that gives no price, the Google choice only shows a toast.
		methods.getView().findViewById(R.id.linearPaymentGoogle).performClick();
		assertNotNull(ShadowToast.getTextOfLatestToast());

		// The payment choice is opened again and looked up afresh before the card row is used.
		host.purchaseOneTime();
		idle();
		methods = (PaymentMethodFragment) host.getSupportFragmentManager().findFragmentByTag(PaymentMethodFragment.TAG);
		assertEquals(View.VISIBLE, methods.getView().findViewById(R.id.linearPaymentCard).getVisibility());
		methods.getView().findViewById(R.id.linearPaymentCard).performClick();
		// The card row starts the card page for a result; its intent is then used to build three
		// pages, one for each outcome.
		Intent card = shadowOf(host).getNextStartedActivityForResult().intent;

		PayWithCardWebActivity page = Robolectric.buildActivity(PayWithCardWebActivity.class, card).setup().get();
		// The page's own timeout is web_checkout_timeout seconds (30 by default): after its first
		// check, two seconds in, the page is still open.
		Thread.sleep(2100);
		idle();
		assertFalse(page.isFinishing());
		page.onBackPressed();
		// Back finishes the page with response code 1.
		assertEquals(1, responseOf(page));
		page = Robolectric.buildActivity(PayWithCardWebActivity.class, card).setup().get();
		// An error result in the page's URL fragment leaves the page open.
		page.onPageLoaded("http://127.0.0.1/pay#result?error=payment");
		assertFalse(page.isFinishing());
		page = Robolectric.buildActivity(PayWithCardWebActivity.class, card).setup().get();
		// A load error finishes the page with response code 50.
		page.onLoadError(-100, null, null);
		assertEquals(50, responseOf(page));

		// Even given as RESULT_OK, the error result leaves the app neither premium nor activated.
		host.handlePurchaseResult(Activity.RESULT_OK, shadowOf(page).getResultIntent());
		assertFalse(MSDictApp.isPremium(host));
		assertFalse(LicenseManager.getInstance().isActivated());
	}

	/**
	 * The page must have finished before its result is read; -1 means the result has no
	 * RESPONSE_CODE.
	 */
	static int responseOf(Activity page) {
		assertTrue(page.isFinishing());
		return shadowOf(page).getResultIntent().getIntExtra("RESPONSE_CODE", -1);
	}
}
