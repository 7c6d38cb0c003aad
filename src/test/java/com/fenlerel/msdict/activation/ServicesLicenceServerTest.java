/*
 * Sends an activation key through ActivationTask while LicenceServerStandIn runs, after clearing
 * the LicenseManager singleton and creating a fresh manager. It waits for the worker and the main
 * looper, then checks that exactly one request carried the key, that the latest dialog shows the
 * no-valid-licence message, and that after dismissal the host's activating flag is false and the
 * licence is not activated.
 */
package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A key sent to the licence server stand-in is refused; the licence stays inactive. */
@RunWith(RobolectricTestRunner.class)
public class ServicesLicenceServerTest {
	private LicenceServerStandIn server;

	/**
	 * Runs after each test, even after a failed assert; the null check covers a failure before the
	 * server started.
	 */
	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void keyIsRefusedAndLicenceStaysInactive() throws Exception {
		Field instance = LicenseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = LicenceServerStandIn.start();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LicenseManager.create(activity, 14, (short) 1, (short) 2, (short) 7);
		// Starts as true, so the final assert shows the host was told false.
		final boolean[] activating = {true};
		ActivationTask task = new ActivationTask(new ActivationTask.ActivationHost() {
			@Override
			public void setActivating(boolean selected) {
				activating[0] = selected;
			}

			@Override
			public Activity getActivity2() {
				return activity;
			}
		});

		task.activate("1234567890123");
		// Waits up to 10 s for the worker thread; the idle then runs what it posted to the main
		// thread, such as the dialog.
		task.worker.join(10000);
		ShadowLooper.idleMainLooper();

		assertEquals(1, server.getRequests().size());
		assertTrue(server.getRequests().get(0).contains("key=1234567890123"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.reg_no_valid_license),
				org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// The flag is checked only after the dialog is dismissed and the looper has run the
		// callbacks this posts.
		ShadowLooper.idleMainLooper();
		assertFalse(activating[0]);
		assertFalse(LicenseManager.getInstance().isActivated());
	}
}
