/*
 * Checks that scheduling registers job 1201. It then checks that a broadcast named after WOTD
 * posts that type's notification on its channel, and that tapping it opens MainActivity with the
 * WOTD action.
 */
package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications are scheduled, and the one a broadcast names is posted and opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ServicesNotificatorTest {

	@Test
	public void schedulesAndPostsWordOfTheDay() {
		Context context = RuntimeEnvironment.getApplication();
		Notificator.scheduleNotifications(context);
		JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertNotNull(jobs.getPendingJob(1201));

		// The broadcast action is the enum constant's name, which Notificator uses to choose the
		// notification type.
		new Notificator().onReceive(context, new Intent(Notificator.NotificationType.WOTD.toString()));

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the type's ordinal, so each type has at most one notification at
		// a time.
		Notification notification = shadowOf(manager).getNotification(Notificator.NotificationType.WOTD.ordinal());
		// The channel must match the one getChannelId gives for the type.
		assertEquals(Notificator.getChannelId(Notificator.NotificationType.WOTD), notification.getChannelId());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.fenlerel.msdict.intent.action.WOTD", open.getAction());
		assertEquals("com.fenlerel.msdict.viewer.MainActivity", open.getComponent().getClassName());
	}
}
