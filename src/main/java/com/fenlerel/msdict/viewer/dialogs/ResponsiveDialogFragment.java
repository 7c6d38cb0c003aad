/*
 * Base dialog fragment that shows a subclass layout in a transparent, untitled, full-screen dialog
 * and resizes the window whenever the root view is laid out. On layouts flagged multi-pane, the
 * window is capped at a maximum size in dp that subclasses may override. Otherwise it fills the
 * screen and sits at the bottom. The same layout listener is attached in onCreateView and onStart
 * and detached in onStop.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class ResponsiveDialogFragment  extends DialogFragment {
    private View.OnLayoutChangeListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    protected abstract int getLayoutId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment; onCreateView and onStart add it to the root view and onStop
        // removes it.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateLayout();
            }
        };
    }

    /**
     * Width cap in dp for multi-pane layouts; setDialogSize converts it to pixels.
     */
    protected int getMaxWidthDp() {
        return 400;
    }

    /**
     * Height cap in dp for multi-pane layouts, handled the same way as the width.
     */
    protected int getMaxHeightDp() {
        return 650;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Placeholder content for the dialog; the fragment replaces it with the view from
        // onCreateView.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        rootView.addOnLayoutChangeListener(layoutListener);
        return rootView;
    }

    protected boolean isMultiPane() {
        // Read from a bool resource, so it follows whichever resource qualifier matches the
        // current configuration.
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected void updateLayout() {
        if (isMultiPane()) {
            setDialogSize();
        } else {
            applyPhoneLayout();
        }
    }

    public void setDialogSize() {
        try {
            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            // -1 is MATCH_PARENT, which is kept for any dimension that is within its cap.
            int widthPx = -1;
            int heightPx = -1;

            // Example: screenWidthDp 800 at density 2 gives 400 × 2 = 800 px; screenHeightDp 600
            // is not above 650, so the height stays -1 and fills the screen.
            if (configuration.screenWidthDp > getMaxWidthDp()) {
                widthPx = Math.round(getMaxWidthDp() * density);
            }

            if (configuration.screenHeightDp > getMaxHeightDp()) {
                heightPx = Math.round(getMaxHeightDp() * density);
            }
            // Throws NullPointerException when there is no dialog or window yet, and the catch
            // then skips the resize.
            getDialog().getWindow().setLayout(widthPx, heightPx);
        } catch (NullPointerException ignored) {
        }
    }

    public void applyPhoneLayout() {
        try {
            // The flagged device gets MATCH_PARENT in both directions; others get the screen size
            // converted from dp to pixels, e.g. 360 dp at density 3 = 1080 px.
            if (DeviceUtils.isGalaxyS8()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration configuration = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;

                int widthPx = Math.round(configuration.screenWidthDp * density);
                int heightPx = Math.round(configuration.screenHeightDp * density);

                getDialog().getWindow().setLayout(widthPx, heightPx);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }

        } catch (NullPointerException ignored) {

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards the dismissal to dismissListener only when one has been set.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-attaches the listener removed in onStop, so a restarted dialog resizes again.
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops layout callbacks while the fragment is stopped.
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }
}
