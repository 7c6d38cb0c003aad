/*
 * Shows a dialog that asks for a numeric registration key and enables OK only while a KeyValidator
 * accepts the text. Button presses go to a KeyDialogCallback. By default the validator asks
 * `LicenseManager.isValidKey`, and the callback starts an ActivationTask when the host is
 * MainActivity. The calls must come in lifecycle order: `onCreateDialog` builds and shows the
 * AlertDialog, `onCreateView` finds the label and input inside it, `onStart` attaches the text
 * watcher, numeric input type and length cap, and `onResume` raises the keyboard. The
 * `closeOnExit` argument decides whether a cancel also clears `AppState.keyDialogPending` and
 * dismisses the dialog.
 */
package com.fenlerel.msdict.activation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.AppState;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;

/**
 * Handles the registration key input dialog.
 */
public class RegistrationKeyDialog extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher {

    /**
     * The id is passed unchanged to every validator and callback call; it stays 0 unless a
     * subclass sets it.
     */
    protected int requestId = 0;
	private KeyDialogCallback callback = new DialogResultHandler();
	/**
	 * `afterTextChanged` treats a null validator as accepting any text.
	 */
	protected KeyValidator validator = new DefaultKeyValidator();
	/**
	 * When true, `afterTextChanged` shows the validator's message as an error on the view with id
	 * `about_title`.
	 */
	protected boolean showError = false;

	private DialogInterface.OnDismissListener dismissListener;
	private TextView label;
	private EditText input;

	/**
	 * Set in `onCreate` from the "closeOnExit" argument; it stays false when the argument is
	 * absent.
	 */
	private boolean closeOnExit;
	/**
	 * Becomes true only when a submitted key actually starts an ActivationTask.
	 */
	private boolean keyAccepted = false;

	public RegistrationKeyDialog() {
		super();
	}

	/**
	 * Hides the soft keyboard.
	 */
	private void hideKeyboard() {
		// `input` stays null until `onCreateView`, so an earlier call does nothing; the window
		// token comes from the label, which sits in the same dialog.
		if (input != null) {
			InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(label.getWindowToken(), 0);
		}
	}

	/**
	 * Default validator: checks the key with the license manager.
	 */
	class DefaultKeyValidator implements KeyValidator {

		@Override
		public String getErrorMessage() {
			return RegistrationKeyDialog.this.getString(R.string.reg_code_not_valid);
		}

		@Override
		public boolean submit(int requestId, String data) {
			return LicenseManager.isValidKey(data);
		}
	}

	/**
	 * Default handling of the dialog's results.
	 */
	class DialogResultHandler implements KeyDialogCallback {

        /**
         * the user selected to cancel the dialog.
         */
        @Override
        public void cancel(int requestId) {
			hideKeyboard();
			// Without `closeOnExit`, a cancel only hides the keyboard.
			if (closeOnExit) {
				AppState.keyDialogPending = false;
				dismiss();
			}
        }

        /**
         * the user submitted the key; start the activation.
         */
        @Override
        public void submit(int requestId, String key) {
			hideKeyboard();
			// MainActivity is passed as the ActivationHost. With any other host no activation
			// runs, but the dialog is still dismissed.
			if (getActivity() instanceof MainActivity) {
				keyAccepted = true;
				ActivationTask activation = new ActivationTask((MainActivity)getActivity());
				activation.activate(key);
			}
			dismiss();
         }

        /**
         * the neutral button was pressed
         */
        @Override
        public void clear(int requestId) {
			dismiss();
        }
    }

	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Returns `keyAccepted`, which is true once a submitted key has started activation.
	 */
	public boolean getErrorMessage() {
		return keyAccepted;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String data = s.toString();
		// The message is suppressed for empty text even when it is invalid. For example, ""
		// rejected by the validator gives no error, yet OK stays disabled.
		boolean valid = (validator == null || validator.submit(requestId, data));
		String error = null;
		if (!valid && data.length() != 0) {
			error = validator.getErrorMessage();
		}
		if (showError)
			((TextView)getDialog().findViewById(R.id.about_title)).setError(error);
		((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(valid);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void dismiss() {
		// The extra listener is told after the fragment's own dismiss and receives the dialog
		// returned by `getDialog`.
		super.dismiss();
		if (dismissListener != null)
			dismissListener.onDismiss(getDialog());
	}

    /**
	 * Called when the dialog is cancelled.
     */
	@Override
	public void onCancel(DialogInterface d) {
        if (callback != null)
			callback.cancel(requestId);
	}

	/**
	 * The text input dialog is clicked, so handle the result.
	 */
	@Override
	public void onClick(DialogInterface d, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			String key = input.getText().toString();
			// The key is checked again on OK; a rejected key is routed to `cancel`, not `submit`.
			if (validator.submit(requestId, key)) {
				callback.submit(requestId, key);
			} else {
				callback.cancel(requestId);
			}
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			callback.clear(requestId);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			callback.cancel(requestId);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the flag only when the argument is present, so the field's default of false stays
		// otherwise.
		if (getArguments() != null && getArguments().containsKey("closeOnExit")) {
			closeOnExit = getArguments().getBoolean("closeOnExit");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater content = LayoutInflater.from(getContext());
		View titleView = content.inflate(R.layout.text_input_dialog, null);
		builder.setView(titleView);
        builder.setTitle(R.string.enter_key);

		builder.setPositiveButton(getContext().getString(R.string.btn_ok), RegistrationKeyDialog.this);
		builder.setNegativeButton(getContext().getString(R.string.btn_cancel), RegistrationKeyDialog.this);
		builder.setOnCancelListener(this);

		// `show` both creates and displays the dialog, which is why `onCreateView` can find its
		// views with `getDialog()`.
		return builder.show();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Both views live in the layout inflated in `onCreateDialog`, which runs before this.
		label = getDialog().findViewById(R.id.text_input_label);
		input = getDialog().findViewById(R.id.text_input_edit);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		showKeyboard();
	}

	@Override
	public void onStart() {
		super.onStart();

		label.setText(R.string.reg_enter_key);
		input.addTextChangedListener(this);

		// OK starts disabled for empty text; `afterTextChanged` then recomputes it from the
		// validator.
		if (input.getText().length() == 0)
			((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
		afterTextChanged(input.getText());

		// input type number
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint(R.string.reg_enter_key_hint);
		// The existing filters are kept and a cap of 13 characters is appended. For example, two
		// old filters give a new array of 3; `arraycopy` copies `length - 1` = 2 entries and the
		// last slot gets the LengthFilter.
		InputFilter[] oldFilters = input.getFilters();
		int length = oldFilters != null ? oldFilters.length + 1 : 1;
		InputFilter[] newFilters = new InputFilter[length];
		if (oldFilters != null) {
			System.arraycopy(oldFilters, 0, newFilters, 0, newFilters.length - 1);
		}
		newFilters[newFilters.length - 1] = new InputFilter.LengthFilter(13);
		input.setFilters(newFilters);
	}

	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void showKeyboard() {
		// The keyboard is requested for `input`, and the field then takes focus.
		InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(input, 0);
		input.requestFocus();
		input.performClick();
		input.invalidate();
	}

	public interface KeyValidator {

		/**
		 * Returns whether the text is an acceptable key; it is called on each edit and again on
		 * OK.
		 */
		boolean submit(int requestId, String data);
		/**
		 * Supplies the text shown as an error when `showError` is on.
		 */
		String getErrorMessage();
	}

	public interface KeyDialogCallback {

		/**
		 * the user selected to cancel the dialog.
		 */
		void cancel(int requestId);

		/**
		 * the user submitted a valid key.
		 */
		void submit(int requestId, String key);

		/**
		 * the neutral button was pressed
		 */
		void clear(int requestId);
	}
}
