/*
 * Checks a registration key in the background and reports the outcome to the host that started it.
 * The constructor caches the host's activity and the LicenseManager instance; `activate` builds a
 * VoucherVerifier from the license manager's device ids and limits, shows a cancelable progress
 * dialog and starts the worker. The inner callback moves to the UI thread, clears the dialog and
 * worker, and then either stores the key and flags renewal, or shows an error dialog. The `worker`
 * and `progressDialog` fields are shared between `activate`, the cancel listener and both
 * callbacks.
 */
package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.fenlerel.msdict.viewer.R;

/**
 * Runs the activation of a registration key and reports the result to its host.
 */
public class ActivationTask {

    /**
     * The host that started the activation
     */
    ActivationHost host = null;

    /**
     * Registration key
     */
    String key = null;

    /**
	 * The activity, used for threading
     */
    Activity activity = null;

    /**
     * The worker object
     */
    VoucherVerifier worker = null;

    /**
     * the progress dialog
     */
    ProgressDialog progressDialog = null;

	/**
	 * A cached version of the license manager
	 */
	LicenseManager license;

	/**
	* Constructor with the host of the activation
	*/
    public ActivationTask(ActivationHost host) {
       this.host = host;
       // The activity is read once here; every dialog, resource lookup and UI-thread hop later
       // uses it.
       activity = this.host.getActivity2();
       license = LicenseManager.getInstance();
    }

    /**
     * Run the activation.
     */
    public void activate(String key) {
		this.key = key;
        // The worker is assigned before the dialog is built, so the cancel listener always has an
        // object to cancel.
        worker = new VoucherVerifier(activity, new ActivationCallback(), key, license.getPendingDeviceId(), license.getCurrentDeviceId(),
				license.getMaxCount(), license.getMaxSeats(), false);

		// Set up the dialog which is to be displayed while we wait for the check
		progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.activation_title), activity.getResources().getString(R.string.activation_check_message), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Once a callback has run or a cancel has already happened, `worker` is null, so a
				// repeated cancel does nothing.
				if (worker != null) {
					worker.cancel();
					worker = null;
					progressDialog = null;
				}
			}
		});
		// Starting after `show` means `progressDialog` is already assigned when the callback later
		// dismisses it.
		worker.start();
    }

	/**
	 * Handle activation callback
	 */
	class ActivationCallback implements Listener {

		@Override
		public void onResult(final int result) {
			// Dialog and field updates are posted to the activity's UI thread instead of running
			// on the thread that calls the listener.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					progressDialog = null;
					worker = null;

					String title = activity.getResources().getString(R.string.error_title);
					String message = "";
					boolean showError = true;
					// A result of 0 stores the key as the activation code, flags renewal and tells
					// the host that activation is on, with no dialog. Any other value picks an
					// error message: 2, 4 and 5 each have their own string, and anything else,
					// such as 3, falls through to `reg_no_valid_license`.
					if (result == 0) {
						license.setActivationCode(key);
						license.flagForRenewal();
						showError = false;
						host.setActivating(true);
					} else {
						if (result == 2) {
							message = activity.getResources().getString(R.string.reg_no_more_license);
						} else if (result == 4) {
							message = activity.getResources().getString(R.string.reg_not_valid_device);
						} else if (result == 5) {
							message = activity.getResources().getString(R.string.reg_not_valid_product);
						} else {
							message = activity.getResources().getString(R.string.reg_no_valid_license);
						}
					}

					if (showError)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(title);
						builder.setMessage(message);
						// Pressing OK resets the host's activating flag.
						builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								host.setActivating(false);
							}
						});
						AlertDialog dialog = builder.create();
						// The dismiss listener also resets the flag when the dialog closes without
						// OK, for example on a back press.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								host.setActivating(false);
							}
						});
						dialog.show();
					}
				}
			});
		}

		@Override
		public void onError(final Throwable error) {
			// Unlike `onResult`, this path shows the throwable's message and leaves the host's
			// activating flag unchanged.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog.dismiss();
					progressDialog = null;
					worker = null;

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getResources().getString(R.string.error_title));
					builder.setMessage(error.getMessage());
					builder.setNeutralButton(android.R.string.ok, null);
					builder.show();
				}
			});
		}
	}

	/**
	 * The owner of an activation
	 */
	public interface ActivationHost {

		/**
		 * Receives true after a successful check and false when the error dialog of a failed check
		 * closes.
		 */
		void setActivating(boolean selected);

		/**
		 * Supplies the activity that the task uses for dialogs and threading.
		 */
		Activity getActivity2();
	}
}
