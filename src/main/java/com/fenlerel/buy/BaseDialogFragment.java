/*
 * Sizes a dialog fragment's window to fit its layout. onCreateDialog builds a title-less dialog
 * whose window is transparent and full-screen, and onCreateView inflates the subclass's
 * getLayoutResource layout. One layout-change listener, made in onCreate, is added to the root
 * view in onCreateView and onStart and removed in onStop. On each layout pass it calls
 * updateLayout, which reads the multi_pane_layout boolean resource. It then either caps the window
 * at getMaxWidthDp by getMaxHeightDp dp or gives it the full screen size anchored at the bottom.
 */
package com.fenlerel.buy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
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

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Upper bound in dp for the window height in applyDialogSize; subclasses may override it.
     */
    protected int getMaxHeightDp() {
        return 650;
    }

    /**
     * Upper bound in dp for the window width in applyDialogSize; subclasses may override it.
     */
    protected int getMaxWidthDp() {
        return 400;
    }

    protected abstract int getLayoutResource();

    private DialogInterface.OnDismissListener dismissListener;

    private View.OnLayoutChangeListener layoutChangeListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once in onCreate, so the same instance is added in onCreateView and onStart and
        // removed in onStop.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v, int left,
                    int top, int right,
                    int bottom, int oldLeft,
                    int oldTop, int oldRight,
                    int oldBottom) {
                // Re-applies the window size on every layout pass of the root view, so the size
                // follows the content.
                updateLayout();
            }
        };
    }

    protected boolean isMultiPaneLayout() {
        // True selects the capped dialog size in updateLayout and false the bottom-anchored
        // full-screen size; as a resource value it can differ by configuration.
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // The platform requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);

        if(dialog.getWindow() != null) {
            // Color 0 is fully transparent, so only the inflated layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        view.addOnLayoutChangeListener(layoutChangeListener);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    protected void updateLayout() {
        if (isMultiPaneLayout()) {
            applyDialogSize();
        } else {
            applyBottomSheetSize();
        }
    }

    public void applyDialogSize() {
        try {
            Configuration configuration = getResources().getConfiguration();
            Resources r = getResources();
            float density = r.getDisplayMetrics().density;

            int w = ViewGroup.LayoutParams.MATCH_PARENT;
            int h = ViewGroup.LayoutParams.MATCH_PARENT;

            // set the size to match_parent if the screen is smaller than the window
            if (configuration.screenWidthDp > getMaxWidthDp()) {
                // Example: screenWidthDp 800 at density 2.0 gives round(400 * 2.0) = 800 px; at
                // screenWidthDp 360 the width stays match_parent.
                w = Math.round(getMaxWidthDp() * density);
            }

            // Same rule for height: screenHeightDp 700 at density 2.0 gives round(650 * 2.0) =
            // 1300 px.
            if (configuration.screenHeightDp > getMaxHeightDp()) {
                h = Math.round(getMaxHeightDp() * density);
            }

            // If getDialog() or its window is null, the NullPointerException is caught below and
            // the size is left unchanged.
            getDialog().getWindow().setLayout(w, h);
        } catch (NullPointerException ex) {
            // getDialog() may return null; ignore
        }
    }

    public void applyBottomSheetSize() {
        try {
            // Devices flagged by DeviceUtils get match_parent in both directions instead of
            // explicit pixel sizes.
            if (DeviceUtils.isGalaxyS8()) {
                // fill the whole screen on these devices
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
                return;
            }

            Configuration configuration = getResources().getConfiguration();
            Resources r = getResources();
            float density = r.getDisplayMetrics().density;

            // Converts the current screen size from dp to pixels, e.g. 360 dp at density 3.0 gives
            // 1080 px.
            int w = Math.round(configuration.screenWidthDp * density);
            int h = Math.round(configuration.screenHeightDp * density);

            getDialog().getWindow().setLayout(w, h);
            // Gravity.BOTTOM anchors the window to the bottom of the screen.
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        } catch (NullPointerException ex) {
            // getDialog() may return null; ignore
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // reattach layout listener
        if (getView() != null && layoutChangeListener != null) {
            // Adds the listener again when the fragment restarts, since onStop removed it.
            getView().addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // detach layout listener
        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
