/*
 * Shows a non-cancelable progress dialog that relinks bookmarks through Bookmarks.syncWithListener
 * and counts its callbacks against the bookmark total read when the view is built. The user either
 * postpones, which swaps this dialog for a plain message dialog, or starts the relink. Starting
 * hides the relink button, shows the progress bar and updates the message after each callback
 * until the count reaches the total.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.Bookmarks;

public class FavoritesRelinkDialog extends DialogFragment implements View.OnClickListener {
    private Button cancelButton;
    private Button relinkButton;
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Bookmark count taken in onCreateView; the dialog closes when done reaches it.
     */
    private int total;
    private int done;

    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
            dlg.setMessage(getString(R.string.message_favorites_relink_later));
            dlg.show();
            dismiss();
        } else if (view == relinkButton) {
            relinkButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Each callback advances done by one; with total 3 the first two callbacks set the
            // message to 1 of 3 and 2 of 3, and the third dismisses the dialog.
            Bookmarks.syncWithListener(getActivity(), new Runnable() {
                @Override
                public void run() {
                    done++;
                    if (done == total) {
                        dismiss();
                    } else {
                        messageView.setText("Remaping " + done + " of " + total);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close it, so the user has to pick one of the two
        // buttons.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            total = Bookmarks.countAllBookmarks(getActivity());
            done = 0;
            getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
            // Window features must be requested before content is set; the fragment installs the
            // returned view only after this method, so the call still comes in time.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            View resultView = inflater.inflate(R.layout.dialog_favorites_relink,null,false);

            progressBar = (ProgressBar) resultView.findViewById(R.id.progressCaching);
            messageView = (TextView)resultView.findViewById(R.id.textCacheMessage);
            cancelButton = (Button)resultView.findViewById(R.id.buttonCancel);
            relinkButton = (Button)resultView.findViewById(R.id.buttonRelink);

            cancelButton.setOnClickListener(this);
            relinkButton.setOnClickListener(this);

            return resultView;
        } else {
            // Without a dialog window there is nothing to style, so the fragment closes itself and
            // returns no view.
            dismiss();
            return null;
        }
    }
}
