/*
 * Builds a text-input alert dialog from a layout with a label and an edit field, wiring the OK,
 * Cancel and optional neutral buttons to the listener with the dialog's requestId. A text watcher
 * re-runs validate on every edit, and onStart runs it once more when the dialog appears, so the OK
 * button and the field's error message always follow the validator. With no validator, any text,
 * including empty text, is accepted.
 */
package com.fenlerel.msdict.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

/**
 * A dialog asking for one line of text. OK is enabled only while the validator accepts the text,
 * and text it refuses shows the validator's message. OK hands the text to the listener, Cancel or
 * Back tells it the dialog was cancelled, and the optional neutral button reports itself.
 */
public class DialogBase extends AlertDialog {
    private final int requestId;
    private final TextInputDialog.TextInputListener listener;
    private final TextInputDialog.TextInputValidator validator;
    private final EditText editText;

    public DialogBase(Context context, int requestId, TextInputDialog.TextInputListener listener,
                      TextInputDialog.TextInputValidator validator, int titleRes, int labelRes,
                      String initialText, boolean showNeutral) {
        super(context);
        this.requestId = requestId;
        this.listener = listener;
        this.validator = validator;

        // The view is inflated without a parent because setView attaches it to the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.text_input_dialog, null);
        ((TextView) view.findViewById(R.id.text_input_label)).setText(labelRes);
        editText = (EditText) view.findViewById(R.id.text_input_edit);
        editText.setText(initialText);
        setView(view);
        setTitle(titleRes);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read when OK is clicked, so the listener gets exactly what was in
                // the field at that moment.
                DialogBase.this.listener.onTextEntered(DialogBase.this.requestId, getText());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogBase.this.listener.onCancelled(DialogBase.this.requestId);
            }
        });
        if (showNeutral) {
            setButton(BUTTON_NEUTRAL, context.getString(R.string.text_input_neutral), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogBase.this.listener.onNeutralClicked(DialogBase.this.requestId);
                }
            });
        }
        // Back and touches that cancel the dialog reach the listener through this, with the same
        // call that the Cancel button makes.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogBase.this.listener.onCancelled(DialogBase.this.requestId);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    private String getText() {
        return editText.getText().toString();
    }

    private void validate() {
        // getButton can return null before the dialog has been built, which is why the enable step
        // is guarded and onStart validates again.
        Button ok = getButton(BUTTON_POSITIVE);
        String text = getText();
        // A null validator makes every text valid, so validator.getText2 below is only reached
        // when a validator exists.
        boolean valid = validator == null || validator.isValid(requestId, text);
        if (ok != null) {
            ok.setEnabled(valid);
        }
        // Empty invalid text disables OK but shows no error, so a blank field is not flagged as a
        // mistake.
        editText.setError(valid || text.isEmpty() ? null : validator.getText2());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs after super.onStart so the positive button exists and its enabled state
        // matches the initial text.
        validate();
    }
}
