/*
 * Asks the user to confirm clearing bookmarks and reports the choice to the target fragment
 * through its onActivityResult, using the stored target request code.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

public class ClearBookmarksDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.clear_bookmarks_dialog_title);
        builder.setMessage(R.string.clear_bookmarks_dialog_description);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        // builder.show() displays the dialog as well as returning it.
        return builder.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int result) {
        // Only the OK button routes clicks here; Cancel passes a null listener, so it closes the
        // dialog without calling the target.
        if (result == DialogInterface.BUTTON_POSITIVE) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
        } else {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
        }

    }
}
