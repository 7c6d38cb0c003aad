package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlerel.msdict.util.TrialUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh install is in trial, the days count down, and winding the clock back adds none. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTrialTest {

	/** Sets a private field of the licence manager: the days it last saw stand for the passing clock. */
	static void set(Object target, String name, Object value) throws Exception {
		Field field = LicenseManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * Fresh managers, and the first dictionary on the device (a file under the storage root): the
	 * licence counts trial days only for a dictionary searched offline.
	 */
	public static void freshInstall(Context context) throws Exception {
		set(null, "instance", null);
		for (Class<?> type : new Class<?>[] {DictionaryManager.class, Registration.class}) {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		DictionaryManager manager = DictionaryManager.getInstance(context);
		File dictionary = new File(manager.getCachePath(), manager.getDictionaries()[0].getPath());
		dictionary.getParentFile().mkdirs();
		dictionary.createNewFile();
	}

	@Before
	public void noLicenceManagerYet() throws Exception {
		freshInstall(RuntimeEnvironment.getApplication());
	}

	@Test
	public void freshInstallCountsDownAndRollbackAddsNoDays() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int today = LicenseManager.today();
		LicenseManager.create(context, 14, (short) 1, (short) 2, (short) 7);
		LicenseManager license = LicenseManager.getInstance();
		assertFalse(license.isActivated());
		assertEquals(14, license.checkRemaining());
		assertEquals(today, TrialUtils.getInstallDay(context));
		assertEquals(30, TrialUtils.getTrialDaysFor(today, (today - 1) + "_30-def_7"));
		assertEquals(7, TrialUtils.getTrialDaysFor(today, (today + 1) + "_30-def_7"));

		set(license, "expiryDay", today - 5);
		set(license, "lastDay", today - 1);
		assertEquals(9, license.checkRemaining());
		// The clock was wound back two days: the last day seen lies ahead, so a day goes, none comes.
		set(license, "lastDay", today + 2);
		assertEquals(8, license.checkRemaining());

		// The state survives a restart of the manager.
		set(null, "instance", null);
		LicenseManager.create(context, 14, (short) 1, (short) 2, (short) 7);
		license = LicenseManager.getInstance();
		assertEquals(8, license.checkRemaining());

		set(license, "expiryDay", today - 14);
		assertEquals(0, license.checkRemaining());
		assertTrue(license.isExpired());
		assertFalse(license.isValid());
	}
}
