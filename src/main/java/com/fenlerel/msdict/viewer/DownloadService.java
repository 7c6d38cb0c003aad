/*
 * Downloads the dictionaries that are not yet installed, one at a time, and shows their progress
 * in a single notification with id 1001 that has a pause/resume button. Intents with the START,
 * PAUSE, RESUME and STOP actions drive it. START only measures the total size still to fetch and
 * broadcasts it. RESUME calls checkDownloads, which starts the first missing dictionary. The
 * Downloader's callbacks are posted to the main thread, and each finished file makes
 * checkDownloads run again until every dictionary is installed. The static downloading flag lets
 * other code ask whether a transfer is under way without binding.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.index.FileRecordCache;
import com.fenlerel.msdict.viewer.dictionary.DictionaryCore;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	/**
	 * Set to true while checkDownloads has a dictionary to fetch. Pausing, stopping, a failure or
	 * completion sets it back to false.
	 */
	static boolean downloading;
	Downloader downloader;
	Notification notification;

	/**
	 * Filled in by checkDownloads and read by updateProgress to place the current file inside the
	 * overall bar.
	 */
	int totalCount;
	int missingCount;
	/**
	 * Starting at -1 means the first progress value differs from it and gets posted.
	 */
	long lastProgress = -1;

	/**
	 * Other components of the app receive the byte total from SizeTask through a local broadcast.
	 */
	private void broadcastDbSize(long n) {
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.DB_SIZE");
		intent.putExtra("extra-db-size", n);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public static boolean isDownloading() {
		return downloading;
	}

	/**
	 * Sent once every dictionary is installed, just before the service stops itself.
	 */
	private void broadcastDownloadCompleted() {
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The progress notification is built only once for each service instance. Later commands
		// change its views and post the same object again.
		if (notification == null) {
			long when = System.currentTimeMillis();
			CharSequence tickerText = getResources().getString(R.string.notification_download_started);

			NotificationCompat.Builder builder;
			// From Android O onward a notification needs a channel id, so the builder is given one
			// there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new NotificationCompat.Builder(this, "channel_download");
			} else {
				builder = new NotificationCompat.Builder(this);
			}
			builder.setSmallIcon(android.R.drawable.stat_sys_download);
			builder.setCustomContentView(new RemoteViews(getPackageName(), R.layout.download));
			builder.setContentIntent(createContentIntent());
			notification = builder.build();

			String app_name = getResources().getString(R.string.app_name);
			String title = getResources().getString(R.string.notification_downloading, app_name);

			notification.contentView.setTextViewText(R.id.description, title);

			// The bar starts at 0 of 1 until updateProgress sets the real maximum.
			notification.contentView.setProgressBar(R.id.progress, 1, 0, false);

			// On releases older than Honeycomb the pause/resume button is hidden, so only the text
			// and the bar are shown.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				notification.contentView.setViewVisibility(R.id.btn_download, View.GONE);
		}

		// Any action other than the four handled here throws a RuntimeException.
		String action = intent.getAction();
		// The button becomes a play icon that sends RESUME. The downloader stops its transfers but
		// is kept, so RESUME can continue into the same .part file.
		if (action.equals("com.fenlerel.msdict.PAUSE")) {
			PendingIntent resumeIntent =
					PendingIntent.getService(this, 0, new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
			notification.contentView.setOnClickPendingIntent(R.id.btn_download, resumeIntent);
			notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_play);

			if (downloader != null)
				downloader.stopAll();
			downloading = false;
		} else if (action.equals("com.fenlerel.msdict.START")) {
			// START returns before the notification is posted. Only if checkDatabases throws does
			// control fall through to the notify call below.
			try {
				checkDatabases();
				return START_NOT_STICKY;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equals("com.fenlerel.msdict.RESUME")) {
			// If checkDownloads throws, the button is not switched to pause, but the notification
			// is still posted below.
			try {
				checkDownloads();
				PendingIntent pauseIntent =
						PendingIntent.getService(this, 0, new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
				notification.contentView.setOnClickPendingIntent(R.id.btn_download, pauseIntent);
				notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_pause);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equals("com.fenlerel.msdict.STOP")) {
			// STOP cancels the transfers and removes notification 1001, and it returns without
			// posting the notification again.
			if (downloader != null)
				downloader.cancelAll();
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(1001);
			downloading = false;
			return START_NOT_STICKY;
		} else
			throw new RuntimeException("Unexpected intent:" + intent.toString());

		// Reached by PAUSE, by RESUME and by a START whose size check threw.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(1001, notification);
		return START_NOT_STICKY;
	}

	/**
	 * Each uninstalled dictionary's Content-Length is fetched off the main thread and the lengths
	 * are added up. onPostExecute then broadcasts the sum on the main thread.
	 */
	class SizeTask extends AsyncTask<Void, Void, Long> {
		@Override
		protected Long doInBackground(Void... params) {
			DictionaryManager dm = DictionaryManager.getInstance(DownloadService.this);
			DictionaryInfo[] dictionaries = dm.getDictionaries();
			long totalSize = 0;
			try {
				for (int i = 0; i < dictionaries.length; i++) {
					if (!dm.isInstalled(dictionaries[i].getPath())) {
						String url = dictionaries[i].getDownloadUrl();
						// Premium or subscribed users get the alternate URL. A null alternate
						// falls back to the ordinary download URL.
						if (MSDictApp.isPremium(DownloadService.this) || MSDictApp.isSubscribed(DownloadService.this))
							url = dictionaries[i].getAlternateDownloadUrl();
						if (url == null)
							url = dictionaries[i].getDownloadUrl();
						// The host goes through the server setting, as the Downloader's requests do.
						URL dictUrl = new URL(DictionaryCore.hostUrl(url));
						HttpURLConnection conn = (HttpURLConnection) dictUrl.openConnection();
						conn.connect();
						// A response without a length header adds nothing to the total.
						String str = conn.getHeaderField("Content-Length");
						if (str != null) {
							long n = Long.decode(str);
							totalSize += n;
						}
						conn.disconnect();
					}
				}
			} catch (IOException e) {
						// An IOException ends the loop, so the sum counts only the dictionaries
						// measured before it.
						e.printStackTrace();
					}
			return totalSize;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			broadcastDbSize(result);
        }
    }

    /**
     * AsyncTask.execute takes varargs, so the two nulls become the unused Void parameters.
     */
    public void checkDatabases() {
    	Toast.makeText(DownloadService.this, "Checking databases...", Toast.LENGTH_SHORT).show();
        SizeTask task = new SizeTask();
        task.execute(null, null);
	}

	/**
	 * The Downloader listener posts these small runnables so that their service methods run on the
	 * main looper.
	 */
	class ResumeRunnable implements Runnable {
		@Override
		public void run() {
			showResumeButton();
		}
	}

	class ProgressRunnable implements Runnable {
		long done, total;

		ProgressRunnable(long done, long total) {
			this.done = done;
			this.total = total;
		}

		@Override
		public void run() {
			updateProgress(done, total);
		}
	}

	class DownloadFinishedRunnable implements Runnable {
		File file;

		DownloadFinishedRunnable(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			onDownloadFinished(file);
		}
	}

	class DownloadFailedRunnable implements Runnable {
		Throwable t;

		DownloadFailedRunnable(Throwable t) {
			this.t = t;
		}

		@Override
		public void run() {
			onDownloadFailed(t);
		}
	}

	/**
	 * Tapping the notification opens MainActivity in a new task.
	 */
	PendingIntent createContentIntent() {

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

	}

	void updateProgress(long done, long total) {
		// Each dictionary is worth 100 units, and the bar's max is totalCount * 100. With
		// totalCount 4, missingCount 1 and done 50 of 200, the value is 100 + 25 = 125 of 400.
		// A size the server did not send (-1) counts as nothing done yet.
		long percent = (missingCount * 100) + (total > 0 ? done * 100 / total : 0);
		// Skips the notification update when the computed value has not changed, which avoids
		// posting the notification again for every progress callback.
		if (lastProgress == percent)
			return;

		lastProgress = percent;

		// The maximum comes from totalCount, and the value is cast to int for the RemoteViews
		// call.
		notification.contentView.setProgressBar(R.id.progress, totalCount * 100, (int) percent, false);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(1001, notification);
	}

	/**
	 * Runs on the main thread for a finished .part file. It makes the file the installed
	 * dictionary and then moves on to the next missing one.
	 */
	void onDownloadFinished(File file) {
		try {
			// The dictionary core is reset before the new file appears.
			DictionaryManager.getInstance(this).resetCore();
			downloader.remove(file);

			// strip the ".part" suffix
			String filePath = file.getCanonicalPath();
			String newFilePath = filePath.substring(0, filePath.length() - 5);
			File newFile = new File(newFilePath);

			// Cached records for the final path are dropped so that the renamed file is read
			// fresh.
			FileRecordCache.resetCache(newFilePath);

			file.renameTo(newFile);

			// Checking again either starts the next missing dictionary or, when none is left,
			// posts the completion notice.
			checkDownloads();
		} catch (IOException e) {
			onDownloadFailed(e);
		}
	}

	/**
	 * Replaces the progress notification with a plain failure notice that disappears when tapped,
	 * clears the flag and stops the service.
	 */
	void onDownloadFailed(final Throwable t) {
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		String description = getResources().getString(R.string.notification_download_failed);
		CharSequence contentText = description;
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this);
		} else {
			builder = new Notification.Builder(this, "channel_download");
		}
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(createContentIntent());
		notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = android.R.drawable.stat_sys_download_done;

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(1001, notification);
		downloading = false;
		stopSelf();
	}

	/**
	 * Called on RESUME and after each finished file. It either finishes the whole session or hands
	 * exactly one missing dictionary to the downloader.
	 */
	void checkDownloads() throws IOException {
		DictionaryManager dm = DictionaryManager.getInstance(DownloadService.this);
		DictionaryInfo[] dictionaries = dm.getDictionaries();
		// missingCount counts entries for which isInstalled is true. When that covers every
		// entry, nothing is left to fetch. Otherwise the loop below downloads the first entry for
		// which isInstalled is false.
		totalCount = dictionaries.length;
		missingCount = 0;
		for (int i = 0; i < dictionaries.length; i++)
			if (dm.isInstalled(dictionaries[i].getPath()))
				missingCount++;
		if (missingCount == totalCount) {
			// all downloaded now

			CharSequence contentTitle = getResources().getString(R.string.app_name);
			String description = getResources().getString(R.string.notification_download_complete);
			CharSequence contentText = description;

			Notification.Builder builder;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				builder = new Notification.Builder(this);
			} else {
				builder = new Notification.Builder(this, "channel_download");
			}
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setContentIntent(createContentIntent());
			notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The custom progress notification is cancelled before the plain completion notice
			// takes the same id.
			nm.cancel(1001);
			nm.notify(1001, notification);

			downloading = false;

			broadcastDownloadCompleted();

			stopSelf();
		} else {
			downloading = true;
			for (int index = 0; index < dictionaries.length; index++) {
				String path = dictionaries[index].getPath();
				if (!dm.isInstalled(path)) {
					// One Downloader is created lazily and reused for every dictionary after it,
					// so its listener is set up only once.
					if (downloader == null) {
						downloader = new Downloader(new Downloader.DownloadListener() {
							// The handler is tied to the main looper, so the service methods run
							// on the main thread whichever thread calls the listener.
							Handler handler = new Handler(getMainLooper());

							@Override
							public void onError(File file, Throwable t) {
								handler.post(new DownloadFailedRunnable(t));
							}

							@Override
							public void onProgress(File file, long total, long done) {
								handler.post(new ProgressRunnable(done, total));
							}

							@Override
							public void onBusy() {
								handler.post(new ResumeRunnable());
							}

							@Override
							public void onFinished(File file) {
								handler.post(new DownloadFinishedRunnable(file));
							}

						});
					}
					String url = dictionaries[index].getDownloadUrl();
					if (MSDictApp.isPremium(DownloadService.this) || MSDictApp.isSubscribed(DownloadService.this))
						url = dictionaries[index].getAlternateDownloadUrl();
					if (url == null)
						url = dictionaries[index].getDownloadUrl();

					// The file goes into the manager's dirty path with a .part suffix, which
					// onDownloadFinished removes after the transfer.
					File dest = new File(dm.getDirtyPath() + "/" + path + ".part");
					// A paused transfer of this file is resumed if the downloader has one, and
					// otherwise a new download starts.
					if (!downloader.resume(dest))
						downloader.startDownload(new URL(url), dest);

					// Only the first missing dictionary starts here. The next one starts from
					// onDownloadFinished.
					break;
				}
			}
		}
	}

	/**
	 * Called when the downloader reports that it is busy. The button becomes a play icon that
	 * sends RESUME.
	 */
	void showResumeButton() {
		Intent resumeIntent = new Intent("com.fenlerel.msdict.RESUME", null, DownloadService.this, DownloadService.class);
		PendingIntent resumePendingIntent = PendingIntent.getService(DownloadService.this, 0, resumeIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentView.setOnClickPendingIntent(R.id.btn_download, resumePendingIntent);
		notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_play);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(1001, notification);
	}
}
