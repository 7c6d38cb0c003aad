/*
 * Runs the notification job with no licence state, then creates one. It checks that the job
 * finishes and sends the word-of-the-day broadcast to Notificator. It then delivers that broadcast
 * and checks the notification that is posted and the intent it opens.
 */
package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.fenlerel.msdict.activation.LicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The scheduled job runs, the receiver posts its type's notification, which opens the word of the day. */
@RunWith(RobolectricTestRunner.class)
public class NotificatorJobServiceTest {
	@Test
	public void scheduledJobPostsTheWordOfTheDay() {
		Application app = RuntimeEnvironment.getApplication();
		// JobParameters has no public constructor, so it is built through reflection. The job id
		// 1201 is the one ServicesNotificatorTest finds scheduled.
		JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
				ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
				ClassParameter.from(int.class, 1201), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
				ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
				ClassParameter.from(Network.class, null));
		// Clearing the LicenseManager singleton leaves the job with no licence state when it
		// starts.
		ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
		NotificatorJobService job = Robolectric.setupService(NotificatorJobService.class);
		// no dictionary loaded yet: the job waits for the licence state, then finishes
		assertTrue(job.onStartJob(params));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		// Once the licence state exists, the waiting job carries on, and it has finished by the
		// next line with no idling in between.
		LicenseManager.create(app, 7, (short) 1, (short) 1, (short) 7);
		assertTrue(shadowOf(job).getIsJobFinished());

		// The first broadcast recorded is the one the job sent, and it is aimed at Notificator.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Notificator.NotificationType.WOTD.toString(), sent.getAction());
		assertEquals(Notificator.class.getName(), sent.getComponent().getClassName());
		new Notificator().onReceive(app, sent);
		// Idling the main looper runs any work that onReceive posted there, before the
		// notification is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the type's ordinal.
		Notification posted = shadowOf(manager).getNotification(Notificator.NotificationType.WOTD.ordinal());
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals("com.fenlerel.msdict.intent.action.WOTD", open.getAction());
	}
}
