/*
 * Runs notification jobs through the system JobScheduler. scheduleNotification books one persisted
 * job per notification type under a fixed job id. When a job fires, onStartJob turns that id back
 * into a type and broadcasts an Intent to the Notificator receiver carrying the install day and a
 * request code. The three id switches must stay in step, because the job id is the only data a
 * fired job carries. If LicenseManager is not ready, the broadcast waits for its ready callback
 * and the job stays open until then.
 */
package com.fenlerel.msdict.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.fenlerel.msdict.activation.LicenseManager;

import java.util.Calendar;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService {

    /**
     * Gives each notification type a fixed job id from 1200 to 1205. getTypeForJobId and
     * getRequestCodeFor rely on these exact numbers. A type not listed yields -1.
     */
    private static int getJobIdFor(Notificator.NotificationType type) {
        switch (type) {
            case None:
                return 1200;
            case WOTD:
                return 1201;
            case Personal:
                return 1202;
            case Bulk:
                return 1203;
            case Trial:
                return 1204;
            case Ad:
                return 1205;
        }
        return -1;
    }

    /**
     * Returns the shared LicenseManager, trying one initialization if none exists yet. Any
     * exception from initialization is swallowed, so the result can still be null and callers must
     * check it.
     */
    private LicenseManager getAppState(Context context) {
        LicenseManager appState = LicenseManager.getInstance();
        if (appState == null) {
            try {
                LicenseManager.initialize(context);
                appState = LicenseManager.getInstance();
            } catch (Exception ignored) {
            }
        }

        return appState;
    }

    /**
     * Inverse of getJobIdFor, so 1203 gives Bulk. Any unknown id falls back to None rather than
     * failing.
     */
    private static Notificator.NotificationType getTypeForJobId(int jobId) {
        switch (jobId) {
            case 1200:
                return Notificator.NotificationType.None;
            case 1201:
                return Notificator.NotificationType.WOTD;
            case 1202:
                return Notificator.NotificationType.Personal;
            case 1203:
                return Notificator.NotificationType.Bulk;
            case 1204:
                return Notificator.NotificationType.Trial;
            case 1205:
                return Notificator.NotificationType.Ad;
        }
        return Notificator.NotificationType.None;
    }

    /**
     * Builds the broadcast for a fired job: the action is the type's name, and the extras carry
     * the install day and the per-id request code.
     */
    private void broadcastJobResult(JobParameters params, LicenseManager appState) {
        int jobId = params.getJobId();
        int requestCode = getRequestCodeFor(jobId);

        Notificator.NotificationType type = getTypeForJobId(jobId);
        // With no license state, the install day is today's day from LicenseManager.
        int installDay = appState != null ? appState.getStartDay() : LicenseManager.today();

        // The explicit component means only the Notificator receiver gets this broadcast.
        Intent resultIntent = new Intent(NotificatorJobService.this, Notificator.class);
        resultIntent.setAction(type.toString());

        resultIntent.putExtra("INSTALL_DAY", installDay);
        resultIntent.putExtra("not_used_request_code", requestCode);
        sendBroadcast(resultIntent);
    }

    /**
     * Books a job that may run from timeMillis up to five minutes later. Delay is not used; both
     * bounds are measured from the current clock. Example: timeMillis one hour ahead gives a
     * minimum latency of 3,600,000 ms and a deadline of 3,900,000 ms.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleNotification(Context context, int delay, long timeMillis, Notificator.NotificationType type) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        Calendar futureCalendar = Calendar.getInstance();
        futureCalendar.setTimeInMillis(timeMillis);
        long time = System.currentTimeMillis();

        int jobId = NotificatorJobService.getJobIdFor(type);
        // The component is named by a string, so it must change if this class is moved or renamed.
        ComponentName jobName = new ComponentName(context, "com.fenlerel.msdict.notifications.NotificatorJobService");
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(jobId, jobName);

        // 300000 ms is five minutes of slack between the earliest start and the deadline.
        long WINDOW = 300000L;

        jobInfoBuilder
                .setMinimumLatency(timeMillis - time)
                .setOverrideDeadline(timeMillis - time + WINDOW)
                .setPersisted(true);

        // Only one pending job per type is kept. If one is already pending under this id, the new
        // request is dropped rather than replacing it, so the earlier time wins.
        JobInfo job = jobScheduler.getPendingJob(jobId);

        if (job == null) {
            JobInfo jobInfo = jobInfoBuilder.build();
            if (jobInfo != null) {
                jobScheduler.schedule(jobInfo);
            }
        }
    }

    /**
     * Request codes per job id are not in id order: Personal gets 5, Bulk 2, Ad 3 and Trial 4. An
     * unknown id gives -1.
     */
    private static int getRequestCodeFor(int jobId) {
        switch (jobId) {
            case 1200:
                return 0;
            case 1201:
                return 1;
            case 1202:
                return 5;
            case 1203:
                return 2;
            case 1204:
                return 4;
            case 1205:
                return 3;
        }
        return -1;
    }

    /**
     * Returns false when the broadcast is sent at once, telling the system the job is done.
     * Otherwise it registers a callback and returns true, keeping the job alive until jobFinished
     * is called.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        LicenseManager appState = getAppState(this);
        if (appState != null) {
            broadcastJobResult(params, appState);
            return false;
        }

        // Runs once LicenseManager reports ready. It rereads the instance, sends the broadcast,
        // and ends the job without asking for a reschedule.
        LicenseManager.callbacks.add(new LicenseManager.Callback() {
            @Override
            public void onReady() {
                LicenseManager appState = LicenseManager.getInstance();
                broadcastJobResult(params, appState);
                jobFinished(params, false);
            }
        });

        return true;
    }

    /**
     * Returning false means a job stopped by the system is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
