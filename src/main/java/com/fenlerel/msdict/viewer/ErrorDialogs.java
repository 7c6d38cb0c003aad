/*
 * Shows error and message dialogs and turns exceptions into user-facing text. A static flag allows
 * only one dialog at a time: it is set after a successful show and cleared by the shared dismiss
 * listener, and requests made while it is set are dropped. showExceptionWithListener chooses a
 * message by exception type, and for I/O errors it first tries showStorageOrNetworkError. A
 * non-null listener turns the positive button into Retry.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.header.parser.DictionaryChangedException;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.f.contract.PronouncerException;

import java.io.IOException;

public class ErrorDialogs {

	/**
	 * Shared by all callers. While it is true, showMessageDialog shows nothing.
	 */
	static boolean dialogShowing = false;

	static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		public void onDismiss(DialogInterface dialog) {
			dialogShowing = false;
		}
	};

	/**
	 * Codes 1 through 8 all map to the same audio message. Any other code fails the assertion and
	 * yields resource 0.
	 */
	static int getAudioErrorResource(int error) {
		int resid;
		switch (error) {
		// pronouncer error codes
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			resid = R.string.msg_audio_error;
			break;
		default:
			Assert.assertTrue(false);
			resid = 0;
			break;
		}
		return resid;
	}

	public static String getErrorMessage(Context context, PronouncerException e) {
		int resid = getAudioErrorResource(e.getErrorCode());
		String message = context.getString(resid);
		return message;
	}

	public static void showErrorDialog(Context context, String message,
			DialogInterface.OnClickListener listener) {
		showMessageDialog(context, context.getString(R.string.error_title), message,
				listener);
	}

	/**
	 * A null context or an open dialog makes this do nothing. With a listener, the buttons are
	 * Retry, which calls the listener, and Cancel; without one, there is just OK.
	 */
	public static void showMessageDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		if (context != null && !dialogShowing) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message);
			builder.setTitle(title);
			if (listener != null) {
				builder.setPositiveButton(R.string.btn_retry, listener);
				builder.setNegativeButton(android.R.string.cancel, null);
			} else {
				builder.setPositiveButton(android.R.string.ok, null);
			}
			AlertDialog dialog = builder.create();

			dialog.setOnDismissListener(dismissListener);
			// If show throws, the trace is printed and the flag stays false, so a later request
			// can still show a dialog.
			try {
				dialog.show();
				dialogShowing = true;
			} catch (Exception ex) {

				ex.printStackTrace();
			}
		}
	}

	public static void showException(Context context, Throwable t) {
		showExceptionWithListener(context, t, null);
	}

	public static void showExceptionWithListener(Context context, Throwable t,
			DialogInterface.OnClickListener listener) {
		String message;
		if (context == null) {
			return;
		}
		// Pronouncer errors use the audio text. A changed dictionary clears the manager's cache
		// first, so the next access reloads it.
		if (PronouncerException.class.isInstance(t)) {
			message = getErrorMessage(context, (PronouncerException) t);
			showErrorDialog(context, message, listener);
		} else if (DictionaryChangedException.class.isInstance(t)) {
			if (context != null) {
				DictionaryManager.clearCache(context);
				message = context.getString(R.string.message_dictionary_changed);
				showErrorDialog(context,
						message, listener);
			}
		} else {
			// For an I/O error, a storage or network dialog takes precedence. Only when none
			// applies does the exception text follow.
			if (IOException.class.isInstance(t)) {
				if (showStorageOrNetworkError(context, listener)) {
					return;
				}
			}
			message = t.getMessage();
			if (message == null) {
				message = t.toString();
			}
			// Messages containing "index" are dropped without a dialog, for example "Invalid index
			// 5".
			if (!TextUtils.isEmpty(message) && message.contains("index")) { //$NON-NLS-1$
				return;
			}
			showErrorDialog(context, message, listener);
		}
	}

	/**
	 * Returns true whenever it showed a dialog. With no active network, or a network that is not
	 * connected, the network message is shown. When connected and the search limit is 0, storage
	 * that is shared or not mounted gets its own message. In any other case, nothing is shown and
	 * false is returned.
	 */
	public static boolean showStorageOrNetworkError(Context activity,
			DialogInterface.OnClickListener listener) {
		ConnectivityManager networkInfo = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = networkInfo.getActiveNetworkInfo();
		String msg;
		String title;
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			DictionaryManager dm = DictionaryManager.getInstance(activity);
			int searchLimit = dm.getSearchLimit(activity);
			if (searchLimit == 0) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
					title = activity.getString(R.string.title_sdcard_not_available);
					msg = activity.getString(R.string.msg_sdcard_shared);
					showMessageDialog(activity, title, msg, listener);
					return true;
				} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					title = activity.getString(R.string.title_sdcard_not_available);
					msg = activity.getString(R.string.msg_sdcard_not_mounted);
					showMessageDialog(activity, title, msg, listener);
					return true;
				}
				return false;
			}
		} else {
			title = activity.getString(R.string.msg_network_unavailable_title);
			msg = activity.getString(R.string.msg_network_unavailable);
			showMessageDialog(activity, title, msg, listener);
			return true;
		}
		return false;
	}

}
