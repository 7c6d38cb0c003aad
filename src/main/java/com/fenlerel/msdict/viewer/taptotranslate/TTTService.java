/*
 * Watches the system clipboard and, when fresh text is copied, prompts the user to translate it in
 * the way chosen in the Tap To Translate settings. onCreate registers this service as the
 * clipboard listener, and onPrimaryClipChanged filters out repeated changes and disabled states
 * before reading the text with readClipboardText. The text then reaches showByPreference, either
 * directly or, before Lollipop, after ForegroundCheckTask checks the running processes on a
 * background thread. Before Android O the floating icon is a view added to the WindowManager and
 * hidden by a shared Handler; from O on, TTTCircleActivity shows it instead. onStartCommand
 * handles the start and stop actions, and the stop action also clears the enabled setting.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.List;

// Tap To Translate feature: allows user to translate any word
// from clipboard from any application:
public class TTTService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Obtained lazily in showPopupIcon before the first addView; hidePopup uses it only once
	 * popupView has been set.
	 */
	private WindowManager windowManager;
	/**
	 * Set only after windowManager.addView succeeds in showView, so it refers to the window that
	 * is currently or was last added.
	 */
	private View popupView;
	/**
	 * These views are matched by identity in onClick to decide whether a click translates,
	 * switches, opens settings or only extends the popup's lifetime.
	 */
	private ImageView iconView;
	private FrameLayout contentFrame;
	private RelativeLayout bubbleLayout;
	private TextView firstDictText;
	private TextView secondDictText;
	private ImageButton switchButton;
	private TextView translateText;
	private ImageButton settingsButton;
	private ImageButton translateButton;

	/**
	 * The handler is created lazily in scheduleAutoHide, and hideRunnable is created once and then
	 * reused for every hide that is posted.
	 */
	private Handler handler;
	private Runnable hideRunnable;
	private Runnable dismissRunnable;

	private DictionaryInfo selectedDict;
	/**
	 * Position of the selected dictionary in DictionaryManager's array: 0 when the first
	 * dictionary is the last one opened, otherwise 1.
	 */
	private int selectedIndex;

	/**
	 * Layout positions of the two dictionary labels, captured on the first swap and used to put
	 * the labels back after each swap animation.
	 */
	private float firstDictX;
	private float firstDictY;
	private float secondDictX;
	private float secondDictY;

	/**
	 * Last non-empty, trimmed clipboard text; it is read again by later callbacks, so a newer clip
	 * replaces it even for work that is still pending.
	 */
	private String clipText;
	/**
	 * Holds -1 until the first accepted clipboard change; used to drop changes that arrive less
	 * than a second apart.
	 */
	private long lastClipTime;

	/**
	 * Used only below Lollipop; any previous task is cancelled before a new one starts, so only
	 * the latest check can show a prompt.
	 */
	private ForegroundCheckTask translateTask;

	private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

		/**
		 * Returns true when any process with foreground importance has a name starting with the
		 * app_package_prefix string; a null process list counts as not in foreground.
		 */
		private boolean isAppInForeground(Context context) {
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningList = activityManager.getRunningAppProcesses();
			if (runningList != null) {
				String prefix = context.getString(R.string.app_package_prefix);
				for (ActivityManager.RunningAppProcessInfo runningProcess : runningList) {
					final boolean isForeground = runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					if (isForeground) {
						if(runningProcess.processName.startsWith(prefix)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		protected Boolean doInBackground(Context... contexts) {
			// The service passes itself to execute, and its application context is used for the
			// system service lookup.
			return isAppInForeground(contexts[0].getApplicationContext());
		}

		/**
		 * Runs on the main thread; it reads clipText at completion time, not the text that was
		 * present when the task started.
		 */
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);

			boolean inForeground = aBoolean;
			if (!inForeground) {
				if (!TextUtils.isEmpty(clipText)) {
					showByPreference(clipText);
				}
			}
		}
	}

	/**
	 * Animates the first label to the second label's screen X and the second to the first's over
	 * 500 ms; at the end both return to their cached layout positions and updatePopupDicts
	 * rewrites their texts, so the names appear swapped.
	 */
	private void swapDictViews() {
		// A secondDictX of 0 marks the positions as not yet cached, so they are captured before
		// the first animation moves anything.
		if(secondDictX == 0) {
			firstDictX = firstDictText.getX();
			firstDictY = firstDictText.getY();
			secondDictX = secondDictText.getX();
			secondDictY = secondDictText.getY();
		}

		int[] activeLoc = new int[]{0, 0};
		int[] inactiveLoc = new int[]{0, 0};
		firstDictText.getLocationOnScreen(activeLoc);
		secondDictText.getLocationOnScreen(inactiveLoc);
		int activeOrigX = activeLoc[0];
		int inactiveOrigX = inactiveLoc[0];

		ObjectAnimator animatorActive = ObjectAnimator.ofFloat(firstDictText, "x", inactiveOrigX);
		ObjectAnimator animatorInactive = ObjectAnimator.ofFloat(secondDictText, "x", activeOrigX);

		AnimatorSet animSet = new AnimatorSet();
		animSet.play(animatorActive).with(animatorInactive);
		animSet.setDuration(500);
		animSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animSet.start();
		animSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// restore views to their original positions:
				firstDictText.setX(firstDictX);
				firstDictText.setY(firstDictY);
				secondDictText.setX(secondDictX);
				secondDictText.setY(secondDictY);

				if(popupView.isShown()) {
					updatePopupDicts();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	@Override
	public boolean stopService(Intent name) {
		// Ends foreground mode and the service itself before delegating.
		stopMonitoring();
		return super.stopService(name);
	}

	/**
	 * Keeps at most one hide pending: a new call removes the earlier hideRunnable first. For
	 * example, a 10000 ms call made two seconds after a 5000 ms one hides the popup 12 s after the
	 * first call, not at 5 s.
	 */
	private void scheduleAutoHide(int timeout) {
		if(null == handler) {
			handler = new Handler();
		}

		if(null == hideRunnable) {
			hideRunnable = new Runnable() {
				@Override
				public void run() {
					hidePopup();
				}
			};
		}
		else {
			handler.removeCallbacks(hideRunnable);
		}
		handler.postDelayed(hideRunnable, timeout);
	}

	/**
	 * Takes the channel id, name and importance from Notificator for the TTT type, and skips the
	 * channel if the manager is unavailable.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void createNotificationChannel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			String channelId = Notificator.getChannelId(Notificator.NotificationType.TTT);
			String channelName = Notificator.getChannelName(Notificator.NotificationType.TTT);
			int channelImportance = Notificator.getChannelImportance(Notificator.NotificationType.TTT);
			notificationManager.createNotificationChannel(new NotificationChannel(
					channelId, channelName, channelImportance));
		}
	}


	private void setPopupView(View view) {
		popupView = view;
	}

	/**
	 * Starts the pulse animation, adds the view as an overlay window, then records it and makes it
	 * clickable. Any exception on this path, including a rejected addView, falls back to
	 * TTTCircleActivity when tryReceiver is set, with clipText as the "ttt-text" extra.
	 */
	private void showView(View view, LayoutParams params, String text, boolean tryReceiver) {
		try {
			// The cast assumes pulse_circle is a RelativeLayout whose background is an
			// AnimationDrawable; anything else throws into the catch below.
			RelativeLayout icon = (RelativeLayout)view.findViewById(R.id.pulse_circle);
			AnimationDrawable drawable = (AnimationDrawable) icon.getBackground();
			drawable.start();
			windowManager.addView(view, params);
			setPopupView(view);
			popupView.setOnClickListener(this);
		} catch (Exception e) {
			if (tryReceiver) {
				Intent intent = new Intent(this, TTTCircleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ttt-text", clipText);
				startActivity(intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; binding is not supported.
		return null;
	}

	private void showNotification(String text) {
	}

	private View inflateCircleView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the window size comes from createLayoutParams rather than
		// from the layout's root attributes.
		return inflater.inflate(R.layout.ttt_circle, null);
	}

	private void showPopupIcon(String text) {
		// Before Android O the floating icon is added directly to the WindowManager,
		// later versions show it through an activity.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Removes any earlier icon first, so at most one overlay window is added by this path.
			hidePopup();
			if (windowManager == null) {
				windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			}

			LayoutParams params = createLayoutParams();

			View view = inflateCircleView();
			showView(view, params, text, true);

			// The icon disappears after 5 seconds unless a click reschedules the hide.
			scheduleAutoHide(5000);
		}
		else {
			Intent intent = new Intent(this, TTTCircleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ttt-text", clipText);
			startActivity(intent);
		}
	}

	/**
	 * Builds a wrap-content, translucent, non-focusable toast-type window anchored at the top-left
	 * corner; on multi-pane layouts the width is fixed at 400 dp.
	 */
	private LayoutParams createLayoutParams() {
		// The icon will display in the left corner, with an transparent
		// background we can only define where the
		// view is positioned exactly. The left corner is 0,0 (not the
		// action bar!). We define the optimal size of our view.
		final LayoutParams params = new LayoutParams(// Shrink the window to wrap the content
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				// Display it as a toast window above other applications
				LayoutParams.TYPE_TOAST,
				// Don't let it grab the input focus
				LayoutParams.FLAG_NOT_FOCUSABLE |
						// Get notified about touches outside the window
						LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				// Make transparent
				PixelFormat.TRANSLUCENT);

		// Position the window in the top left corner of the screen
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 0;
		if(isMultiPane()) {
			params.width = (int) DisplayUtils.dpToPx(400.0F);
		}
		return params;
	}

	/**
	 * Compares the stored prompt type with the resource strings for icon, notification and
	 * immediate; a value matching none of them shows nothing. Each branch logs its own analytics
	 * event before acting.
	 */
	private void showByPreference(String text) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String popupIcon = getString(R.string.settings_ttt_prompt_icon);
		String popupWidget = getString(R.string.settings_ttt_prompt_widget);
		String popupNotification = getString(R.string.settings_ttt_prompt_notification);
		String popupImmediate = getString(R.string.settings_ttt_prompt_immediate);

		// initialize must run before getInstance on this path as well, because the preferences may
		// not have been set up yet.
		TapToTranslatePrefs.initialize(this);
		String promptType = TapToTranslatePrefs.getInstance().getEntryValue();
		if(TextUtils.equals(promptType, popupIcon)) {
			AnalyticsHelper.logSimpleEvent(this, "TTT_Show_Popup_Icon");
			showPopupIcon(text);
		}
		else if(TextUtils.equals(promptType, popupNotification)) {
			AnalyticsHelper.logSimpleEvent(this, "TTT_Show_Notification");
			showNotification(text);
		}
		else if(TextUtils.equals(promptType, popupImmediate)) {
			AnalyticsHelper.logSimpleEvent(this, "TTT_Show_Immediate");
			openTranslator();
		}



	}

	/**
	 * Notification action that stops the service.
	 */
	private NotificationCompat.Action createStopAction() {
		// Explicit intent back to this service with the TTT_STOP action, which onStartCommand
		// handles; FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
		Intent intent = new Intent(this, TTTService.class);
		intent.setAction("com.fenlerel.msdict.intent.action.TTT_STOP");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(0, getString(R.string.stop), pendingIntent);
		return builder.build();
	}

	/**
	 * Notification action that opens the translator.
	 */
	private NotificationCompat.Action createTranslateAction() {
		// Opens MainActivity with the TTT_TRANSLATE action.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction("com.fenlerel.msdict.intent.action.TTT_TRANSLATE");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(0, getString(R.string.translate), pendingIntent);
		return builder.build();
	}

	/**
	 * Reads text from the system Clipboard.
	 *
	 * @return the text in the Clipboard, or null if it does not contain
	 *         non-empty text
	 */
	private String readClipboardText() {
		// HTML clips are converted to plain text with Html.fromHtml; otherwise the first item's
		// plain text is used. The emptiness check comes before the trim, so copying "   " returns
		// "", which onPrimaryClipChanged then rejects with its own isEmpty check.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (!clipboard.hasPrimaryClip()) {
			return null;
		}

		String text;
		ClipData clip = clipboard.getPrimaryClip();
		ClipDescription description = clip.getDescription();
		// Only the first MIME type decides whether the clip is treated as HTML, and only item 0 is
		// ever read.
		if (clip.getItemCount() > 0 && description.getMimeTypeCount() > 0
				&& description.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
			ClipData.Item item = clip.getItemAt(0);
			CharSequence sequence = Html.fromHtml(item.getHtmlText());
			text = sequence.toString();
			if (TextUtils.isEmpty(text)) {
				return null;
			}
		} else if (clip.getItemCount() > 0 && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
			ClipData.Item item = clip.getItemAt(0);
			CharSequence sequence = item.getText();
			if(sequence == null) {
				return null;
			}
			text = sequence.toString();
			if (TextUtils.isEmpty(text)) {
				return null;
			}
		} else {
			return null;
		}
		text = text.trim();
		return text;
	}

	@Override
	public void onCreate() {
		// -1 means no change has been accepted yet, so the first clipboard change always passes
		// the one-second check.
		lastClipTime = -1;
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.addPrimaryClipChangedListener(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling the pending hide and the task keeps callbacks from touching views after
		// destruction; a cancelled AsyncTask calls onCancelled instead of onPostExecute.
		try {
			if (handler != null && hideRunnable != null) {
				handler.removeCallbacks(hideRunnable);
			}
		} catch (Exception e) {

		}
		if(translateTask != null) {
			if(!translateTask.isCancelled()) {
				translateTask.cancel(true);
			}
		}
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.removePrimaryClipChangedListener(this);

		super.onDestroy();
	}

	@Override
	public void onPrimaryClipChanged() {
		// When TTTProvider reports its remote state as true, the change is ignored before any
		// timing or preference checks are made.
		boolean queryRemoteState = TTTProvider.queryRemoteState(getApplication());
		if(queryRemoteState) {
			return;
		}

		// ignore clipboard changes that follow each other within a second
		long time = System.currentTimeMillis();
		// Example: changes at 10000 ms, 10500 ms and 11200 ms; the second is dropped and leaves
		// lastClipTime at 10000, so the third (1200 ms later) passes.
		if (lastClipTime != -1 && time - lastClipTime < 1000) {
			return;
		}
		lastClipTime = time;
		TapToTranslatePrefs.initialize(this);
		// State is reloaded on every change; if the feature is off or targets another package, the
		// service stops itself instead of prompting.
		TapToTranslatePrefs.getInstance().loadState(this);
		boolean enabled = TapToTranslatePrefs.getInstance().isEnabled();
		String packageName = TapToTranslatePrefs.getInstance().getTargetPackage();
		if (!enabled || !getPackageName().equals(packageName)) {
			stopSelf();
			return;
		}
		AnalyticsHelper.logSimpleEvent(this, "TTT_Clipboard_Changed");


		clipText = readClipboardText();
		if (TextUtils.isEmpty(clipText)) {
			return;
		}
		// On API 21 to 23 nothing is shown while the app itself is in the foreground; from API 24
		// on there is no such check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			if(MSDictApp.isAppForeground()) {
				return;
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			showByPreference(clipText);
		} else {
			// Below Lollipop the foreground check runs asynchronously, and its onPostExecute
			// decides whether to prompt.
			if(translateTask != null) {
				if (!translateTask.isCancelled()) {
					translateTask.cancel(true);
				}
			}

			translateTask = new ForegroundCheckTask();

			translateTask.execute(this);
		}
	}

	@Override
	public void onClick(View view) {

		// Translate and settings clicks fall through to hidePopup at the end; switch and content
		// clicks return early so the popup stays and its hide timer is extended to 10 s.
		if(view == translateButton || view == popupView) {
			AnalyticsHelper.logSimpleEvent(this, "TTT_Popup_Click");
			openTranslator();
		}
		else if(view == switchButton) {
			// Toggles between 0 and 1, e.g. selectedIndex 0 picks dictionary 1.
			int index = selectedIndex == 1 ? 0 : 1;
			// Indexes the dictionary array directly, so the switch button must only be reachable
			// when two dictionaries exist; updatePopupDicts hides it otherwise.
			DictionaryInfo info = DictionaryManager.getInstance(this).getDictionaries()[index];
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putString("LastOpenDict", info.getPath());
			// commit writes synchronously, so the new LastOpenDict is stored before the swap
			// animation ends and updatePopupDicts reads it.
			edit.commit();
			selectedDict = info;
			swapDictViews();
			scheduleAutoHide(10000);
			showPopupForClip();
			return;
		}
		else if(view == settingsButton) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS");
			startActivity(intent);
		}
		else if(view == contentFrame || view == bubbleLayout || view == iconView ||
				view == firstDictText || view == secondDictText || view == translateText) {

			scheduleAutoHide(10000);
			showPopupForClip();
			return;
		}
		else {
			return;
		}
		hidePopup();
	}

	/**
	 * Removes the overlay only while it is shown and cancels both the pending hide and dismiss
	 * callbacks, so it can be called when nothing is displayed.
	 */
	private void hidePopup() {
		if(popupView != null && popupView.isShown())
			try {
				windowManager.removeView(popupView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		if(handler != null) {
			if (hideRunnable != null) {
				try {
					handler.removeCallbacks(hideRunnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (dismissRunnable != null) {
				try {
					handler.removeCallbacks(dismissRunnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Assumes at least one dictionary. The single-label layout is used only for exactly one
	 * dictionary, or exactly two where the second is not usable; otherwise both names and the
	 * switch button are shown.
	 */
	private void updatePopupDicts() {
		DictionaryManager dm = DictionaryManager.getInstance(this);
		DictionaryInfo[] dictionaries = dm.getDictionaries();

		boolean updatePopupDicts = true;
		String firstDict = dictionaries[0].getName();

		DictionaryInfo dictionaryInfo = dictionaries.length > 1 ? dictionaries[1] : null;
		boolean dictionaryUsable = dictionaryInfo != null && dm.isDictionaryUsable(this, dictionaryInfo);

		if (dictionaries.length == 1 || (dictionaries.length == 2 && !dictionaryUsable)) {
			firstDictText.setText(firstDict);
			switchButton.setVisibility(View.GONE);
			secondDictText.setVisibility(View.GONE);
			updatePopupDicts = false;
		}

		if (updatePopupDicts) {
			switchButton.setVisibility(View.VISIBLE);
			secondDictText.setVisibility(View.VISIBLE);

			String secondDict = dictionaries[1].getName();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String lastDict = prefs.getString("LastOpenDict", null);

			// A missing LastOpenDict, or one equal to the first dictionary's path, keeps the
			// natural order with index 0; any other path swaps the labels and selects index 1.
			if (TextUtils.isEmpty(lastDict) || lastDict.equals(dictionaries[0].getPath())) {
				firstDictText.setText(firstDict);
				secondDictText.setText(secondDict);
				selectedIndex = 0;
			} else {
				firstDictText.setText(secondDict);
				secondDictText.setText(firstDict);
				selectedIndex = 1;
			}
			selectedDict = dictionaries[selectedIndex];
		}
	}

	private boolean isMultiPane() {
		Resources resources = getResources();
		// The value comes from a boolean resource, so it can differ by device configuration.
		return resources.getBoolean(R.bool.multi_pane_layout);
	}

	/**
	 * Looks up the current clipText through DictionaryManager.
	 */
	private void openTranslator() {
		DictionaryManager dm = DictionaryManager.getInstance(this);
		dm.lookupWord(this, clipText);
	}


	/**
	 * Re-shows the prompt only on API 24 and above; it hides the current popup first.
	 */
	private void showPopupForClip() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			hidePopup();
			showPopupIcon(clipText);
		}
	}

	/**
	 * On O and above the channel is created before the notification is built; id 6 is used both to
	 * pick the channel and as the foreground notification id.
	 */
	private void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(this);
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction("com.fenlerel.msdict.intent.action.TTT");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId = Notificator.getChannelIdForNotification(6);

		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(this, channelId);
		} else {
			builder = new NotificationCompat.Builder(this);
		}

		// Low-priority persistent notification whose body opens MainActivity, with stop and
		// translate actions.
		builder.setContentTitle(getString(R.string.tap_translate_is_on)).
				setSmallIcon(R.drawable.ic_status_wotd).
				setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).
				setContentIntent(pendingIntent).
				addAction(createStopAction()).
				addAction(createTranslateAction()).
				setPriority(NotificationCompat.PRIORITY_LOW);

		Notification notification = builder.build();
		startForeground(6, notification);
	}

	private void stopMonitoring() {
		// Passing true also removes the foreground notification.
		stopForeground(true);
		stopSelf();
	}

	/**
	 * TTT_START posts the foreground notification on O and above; TTT_STOP turns the setting off
	 * and then stops. START_STICKY lets the system restart the service with a null intent, which
	 * the null check handles.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_START", intent.getAction())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// A foreground service has to post a notification
					startForegroundNotification();
				}
			} else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_STOP", intent.getAction())) {

				TapToTranslatePrefs.initialize(this);
				TTTSettingsFragment.setTranslationEnabled(this, false);
				stopMonitoring();
			}
		}

		return START_STICKY;
	}


	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Any touch hides the popup and detaches this listener from popupView; returning false
		// leaves the event unconsumed.
		hidePopup();
		popupView.setOnTouchListener(null);
		return false;
	}
}
