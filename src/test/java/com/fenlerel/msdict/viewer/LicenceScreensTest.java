package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.buy.PurchaseUtils;
import com.fenlerel.msdict.activation.LicenceServerStandIn;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.activation.RegistrationKeyDialog;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The licence screens on the main screen of an installed dictionary in trial: the keys go to the
 * licence server stand-in, which refuses them; the buy screens get no price from the unpaid store.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FeatureFixture fixture;
	LicenceServerStandIn server;
	MainActivity activity;

	/**
	 * Runs the pending main-looper tasks, so fragment transactions and dialogs started by a call
	 * are in place before a lookup by tag or id.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void mainScreen() throws Exception {
		fixture = new FeatureFixture(tmp);
		// Only the first dictionary of the list is copied from the served folder into the storage
		// root, so the main screen opens a local dictionary.
		fixture.install(0);
		server = LicenceServerStandIn.start();
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Both conditions are awaited because the tests call LicenseManager.getInstance() with no
		// null check.
		FeatureFixture.await(() -> fixture.dm.isReady() && LicenseManager.getInstance() != null);
	}

	@After
	public void close() throws Exception {
		server.stop();
		fixture.close();
		// The buy test changes the remote config defaults through PurchaseFlowTest.config;
		// restoring R.xml.default_config keeps later tests from seeing those values.
		FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
	}

	/** Types a key: too short keeps OK off; 13 digits are sent, and the server's refusal shows. */
	void enterRefusedKey(AlertDialog dialog) throws Exception {
		EditText input = dialog.findViewById(R.id.text_input_edit);
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Twelve and thirteen digits sit on either side of the OK button's threshold: with 12 it
		// stays disabled, with 13 it is enabled.
		input.setText("123456789012");
		assertFalse(ok.isEnabled());
		input.setText("1234567890123");
		assertTrue(ok.isEnabled());
		ok.performClick();
		final String refusal = activity.getString(R.string.reg_no_valid_license);
		FeatureFixture.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refusal.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Exactly one request reaches the server, and it carries the typed key as the key
		// parameter.
		assertEquals(1, server.getRequests().size());
		assertTrue(server.getRequests().get(0).contains("key=1234567890123"));
		assertFalse(LicenseManager.getInstance().isActivated());
	}

	@Test
	public void registrationKeyIsRefused() throws Exception {
		activity.showRedeemDialog(false);
		idle();
		RegistrationKeyDialog keyDialog = (RegistrationKeyDialog) activity.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
		enterRefusedKey((AlertDialog) keyDialog.getDialog());
	}

	@Test
	public void aboutScreenVoucherIsRefused() throws Exception {
		AppStartTest.click((ListView) activity.findViewById(R.id.left_drawer), 503);
		AboutDictionaryFragment about = (AboutDictionaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
		about.showRegistrationDialog();
		enterRefusedKey(about.registrationDialog);
	}

	@Test
	public void buyScreensOfTheConfigShowNoPriceAndUnlockNothing() {
		// Each purchase type of the config is tried in turn on the same activity.
		for (String type : new String[] {"one-time", "subscription", "subscription-triple"}) {
			PurchaseFlowTest.config("inapp_type", type, "payment_method", "google");
			activity.showPurchase("Menu");
			idle();
			DialogFragment screen = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PurchaseUtils.getBuyScreenTag(activity));
			assertNotNull(type, screen);
			// With no price from the store the price spinner stays visible and the buy button is
			// hidden; clicking it anyway must unlock nothing.
			assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.progressPrice).getVisibility());
			View buy = screen.getView().findViewById(R.id.buy_button);
			assertNotEquals(View.VISIBLE, buy.getVisibility());
			buy.performClick();
			idle();
			// The screen is dismissed before the next round, so the next lookup by the same tag
			// does not return this screen.
			screen.dismissAllowingStateLoss();
			idle();
		}
		assertFalse(MSDictApp.isFullyUnlocked(activity));
		assertFalse(LicenseManager.getInstance().isActivated());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void removeAdsOpensThePurchaseFlowAndAdsStay() {
		activity.showRemoveAds();
		idle();
		RemoveAdsFragment removeAds = (RemoveAdsFragment) activity.getSupportFragmentManager().findFragmentByTag(RemoveAdsFragment.TAG);
		removeAds.getView().findViewById(R.id.buttonRemoveAds).performClick();
		idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PurchaseUtils.getBuyScreenTag(activity)));
		// Opening the purchase flow alone leaves the ads on.
		assertTrue(AdManager.shouldShowAds(activity));
	}

	/** The drawer's share row sends the app's invitation through the system chooser. */
	@Test
	public void shareTheAppThroughTheChooser() {
		AppStartTest.click((ListView) activity.findViewById(R.id.left_drawer), 402);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).length() > 0);
	}
}
