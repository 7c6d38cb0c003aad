/*
 * Both requests are built from a dictionary path plus a LocationWriter query and handed to the
 * DictionaryManager task queue, whose ErrorHandler callbacks drive the dialog. The measured path
 * is kept in sizedLibrary, so the caching request targets the same dictionary even if the
 * selection changes between the two steps. totalCount and doneCount are shared by both tasks: the
 * size report sets totalCount, the caching task sets it again from its own byte report, and on
 * completion compares doneCount with it.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;

/**
 * Two-step prompt. Creating the view queues a request whose size report fills the message and
 * offers Yes. Yes queues the caching request, whose progress fills the same text. Cancel drops
 * both requests.
 */
public class CacheIndexFragment extends DialogFragment implements View.OnClickListener {

    private Button cancelButton;
    private Button yesButton;
    private Button closeButton;
    private TextView messageText;
    private ProgressBar progressBar;

    private int totalCount;
    private int doneCount;

    /**
     * True between onResume and onPause; being static, it is one flag shared by all instances.
     */
    static public boolean isShowing = false;

    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Kept so Cancel can dequeue them; secondaryTask stays null until Yes is tapped.
     */
    private DatabaseChangedTask primaryTask;
    private CachingTask secondaryTask;
    /** The dictionary that the size request measured, which Yes then caches. */
    private String sizedLibrary;

    private void startPrimaryTask() {
        String library = buildPrimaryRequest();

        primaryTask = new DatabaseChangedTask(library);
        DictionaryManager.getInstance(getActivity()).enqueueTask(primaryTask);
    }

    private void startSecondaryTask() {
        String library = buildSecondaryRequest();

        secondaryTask = new CachingTask(library);
        DictionaryManager.getInstance(getActivity()).enqueueTask(secondaryTask);
    }

    /**
     * Uses the selected dictionary, or else the first known one. With neither, library stays null
     * and the request becomes "null?" plus the query. Example: path "/d/dict" gives "/d/dict?"
     * followed by the query string.
     */
    private String buildPrimaryRequest() {
        LocationWriter locationWriter = new LocationWriter();
        locationWriter.setType((byte) 0xFF);
        locationWriter.setMethod((byte) 5);

        String query = locationWriter.toString();
        String library = DictionaryManager.getInstance(getActivity()).getPath();

        if (library == null) {
            DictionaryInfo[] infos = DictionaryManager.getInstance(getActivity()).getDictionaries();

            if (infos != null && infos.length > 0)
                library = infos[0].getPath();
        }

        sizedLibrary = library;
        library = library + "?" + query;

        return library;
    }

    /**
     * Depends on buildPrimaryRequest having set sizedLibrary; only the method number differs from
     * the size request.
     */
    private String buildSecondaryRequest() {
        LocationWriter locationWriter = new LocationWriter();
        locationWriter.setType((byte)0xFF);
        locationWriter.setMethod((byte) 4);
        String query = locationWriter.toString();
        String library = sizedLibrary + "?" + query;

        return library;
    }

    public void setDismissCallback(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onClick(View view) {

        // Cancel, which is labelled No while the size prompt shows, drops both tasks and shows a
        // reminder alert, then falls through to dismiss.
        if (view == cancelButton) {
            DictionaryManager.getInstance(getActivity()).dequeueTask(primaryTask);
            DictionaryManager.getInstance(getActivity()).dequeueTask(secondaryTask);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.message_cache_index_later));
            alertDialog.show();
        } else if (view == yesButton) {
            // Yes hides itself, turns No back into Cancel and shows progress; it returns without
            // dismissing, so the dialog stays open while caching runs.
            yesButton.setVisibility(View.GONE);

            cancelButton.setText(getString(R.string.btn_cancel));
            progressBar.setVisibility(View.VISIBLE);

            startSecondaryTask();
            return;
        } else if (view != closeButton) {
            return;
        }

        dismiss();
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches cannot close the dialog until the caching task's onStart2 makes
        // it cancelable again.
        setCancelable(false);
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without a dialog window the styling below cannot be applied, so the fragment dismisses
        // and returns no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);

        // requestFeature must come before content is set; DialogFragment sets its content from the
        // returned view only after this method, so the call here is in time.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_cache_index, null, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressCaching);
        messageText = (TextView) view.findViewById(R.id.textCacheMessage);
        cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        yesButton = (Button) view.findViewById(R.id.buttonYes);
        closeButton = (Button) view.findViewById(R.id.buttonClose);

        cancelButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The size request starts only after the views are bound, because its callbacks write to
        // them.
        startPrimaryTask();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
    }

    private class CachingTask extends ErrorHandler {

        public CachingTask(String library) {
            super(library);
        }

        protected Context getContext2() {
            return CacheIndexFragment.this.getContext();
        }

        @Override
        public void onCount(int tcount) {
            super.onCount(tcount);

            doneCount = tcount;
            messageText.setText("Caching " + doneCount + " of " + totalCount);
        }

        @Override
        public void onBytes(long totals, long tincrement) {
            super.onBytes(totals, tincrement);

            // The byte total is cast to int and used as the item count. Example: totals 1200 shows
            // "Caching 0 of 1200"; a later onCount of 300 shows "Caching 300 of 1200".
            totalCount = (int) totals;
            messageText.setText("Caching " + 0 + " of " + totalCount);
        }

        @Override
        public void onStart2() {
            super.onStart2();

            // A load cut off by an error keeps its progress shown, next to the error's own dialog.
            if (doneCount == totalCount)
                messageText.setText("Caching completed!");
            // On finish, progress and Cancel give way to Close, and setCancelable lets Back and
            // outside touches close the dialog again.
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);

            setCancelable(true);
        }
    }

    /**
     * Size request: its byte report turns the dialog into the Yes/No prompt.
     */
    private class DatabaseChangedTask extends ErrorHandler {

        public DatabaseChangedTask(String library) {
            super(library);
        }

        @java.lang.Override
        protected Context getContext2() {
            return CacheIndexFragment.this.getContext();
        }

        @java.lang.Override
        public void onStart2() {
            super.onStart2();
        }

        @java.lang.Override
        public void onBytes(long totals, long tincrement) {
            super.onBytes(totals, tincrement);

            String message;
            totalCount = (int) totals;

            // The count is scaled by 0.064 before formatting, so a total of 1000 puts 64.0 into
            // the message.
            float size = totalCount * 0.064F;
            message = String.format(getString(R.string.database_changed_message), size);
            messageText.setText(message);

            messageText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            yesButton.setVisibility(View.VISIBLE);
            // The decline button reads No here; its click runs the same cancel branch as Cancel.
            cancelButton.setText(getString(R.string.no));
        }
    }
}
