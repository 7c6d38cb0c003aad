/*
 * Shows help for tap-to-translate lookups and lets the user continue the pending lookup, turn the
 * feature off, or open its settings. newInstance packs the word or link, the continue action and a
 * show flag into arguments, which onCreateView and onClick read back. onCreateView uses a remote
 * config value to choose between the button row and a settings link. On the button path it records
 * in default preferences that the help was shown, which is the flag shouldShowHelp checks. A
 * layout listener built in onCreate resizes the window on each layout pass: a capped dialog in
 * multi-pane layouts, full screen otherwise.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class LookupHelpFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = LookupHelpFragment.class.getCanonicalName();

    private RelativeLayout topLayout;
    private ImageView closeButton;
    private TextView titleView;
    private ImageView explanationImage;
    private LinearLayout buttonsLayout;
    private Button disableButton;
    private Button continueButton;
    private TextView settingsText;

    private View.OnLayoutChangeListener layoutListener;
    /**
     * Called from onDismiss after the base class has handled the dismiss, and only when non-null.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Arguments survive fragment recreation, so every value onClick and onCreateView read is
     * stored here; the show flag switches to the settings link when remote config says once.
     */
    public static LookupHelpFragment newInstance(String wordOrHref, String continueAction, boolean show) {
        LookupHelpFragment fragment = new LookupHelpFragment();

        Bundle arguments = new Bundle();
        arguments.putString("word-or-href", wordOrHref);
        //continueAction can be "search" or "define"
        arguments.putString("continue", continueAction);
        arguments.putBoolean("show", show);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * True until markHelpShown stores the flag, which happens only when onCreateView shows the
     * button row; the false default means help is shown until then.
     */
    public static boolean shouldShowHelp(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("lookup-help-shown", false);
    }

    private void markHelpShown(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("lookup-help-shown", true);
        // apply writes asynchronously, so the flag is visible in memory at once but may reach disk
        // later.
        editor.apply();
    }

    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    public void updateDialogSize() {
        // Caps are in dp and converted to pixels below; maxHeight drops to 600 when
        // isAmericanHeritagePlus reports true.
        int maxHeight = 650;
        try {
            if(MSDictApp.isAmericanHeritagePlus(getActivity()))
                maxHeight = 600;

            Configuration conf = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            // Width is capped at 400 dp only on screens wider than that; e.g. screenWidthDp 600 at
            // density 2.0 gives 800 px, while a 360 dp screen keeps MATCH_PARENT.
            if (conf.screenWidthDp > 400)
                width = Math.round(400 * density);
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            // Same rule for height: an 800 dp tall screen at density 2.0 with maxHeight 650 gets
            // 1300 px.
            if (conf.screenHeightDp > maxHeight)
                height = Math.round(maxHeight * density);
            // If getDialog() or its window is null, the NullPointerException is swallowed by the
            // catch below and the window keeps its current size.
            Window w = getDialog().getWindow();
            w.setLayout(width, height);
        } catch (NullPointerException x) {
        }
    }

    /**
     * Fills the screen in pixels converted from dp and anchors at the bottom.
     */
    public void updateFullScreenSize() {
        try {
            // The S8 path uses MATCH_PARENT instead of dp-derived pixels; both paths anchor the
            // window at the bottom.
            if (DeviceUtils.isGalaxyS8()) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration conf = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;
                // Example: 360 dp wide at density 3.0 gives 1080 px. A null dialog or window is
                // swallowed by the catch, as in updateDialogSize.
                int width = Math.round(conf.screenWidthDp * density);
                int height = Math.round(conf.screenHeightDp * density);
                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException x) {
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view by identity against the views bound in
        // onCreateView.
        if (v == closeButton) {
            dismiss();
        } else if (v == settingsText) {
            AnalyticsHelper.logSimpleEvent(getActivity(), "TTT_Help_Settings");

            // The settings screen opens only when the host is MainActivity; otherwise the click
            // just closes the help.
            dismiss();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showClipboardSettings();
            }
        } else if (v == continueButton) {
            AnalyticsHelper.logSimpleEvent(getActivity(), "TTT_Help_Continue");

            String wordOrHref = null;
            if (getArguments() != null) {
                wordOrHref = getArguments().getString("word-or-href");
            }

            dismiss();

            // An empty or missing word skips the lookup, so Continue then only closes the dialog.
            if (!TextUtils.isEmpty(wordOrHref)) {
                // The search default applies only when there are no arguments; if arguments exist
                // without a continue value, continueAction is null and neither branch below runs.
                String continueAction = "search";
                if (getArguments() != null) {
                    continueAction = getArguments().getString("continue");
                }

                // Both branches cast the host to MainActivity, so this path expects that activity;
                // define hands the word to onFragmentResult with a null source fragment, search
                // passes it to searchAndFocus with true.
                if ("define".equals(continueAction)) {
                    ((MainActivity) getActivity()).onFragmentResult((Fragment) null, wordOrHref);
                } else if ("search".equals(continueAction)) {
                    ((MainActivity) getActivity()).searchAndFocus(wordOrHref, true);
                }
            }
        } else if (v == disableButton) {
            AnalyticsHelper.logSimpleEvent(getActivity(), "TTT_Help_Disable");

            // initialize must run before getInstance so the singleton exists; the feature is then
            // switched off in preferences, the receiver is notified and the service is stopped
            // before the dialog closes.
            TapToTranslatePrefs.initialize(getActivity());
            TapToTranslatePrefs prefs = TapToTranslatePrefs.getInstance();
            prefs.setEnabled(false, true, getActivity());
            TTTReceiver.notifyEnabled(getActivity(), false);

            MSDictApp.stopTttService(getActivity());

            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout change, so rotation or a pane switch reapplies the matching
                // size rule.
                if (isMultiPane()) {
                    updateDialogSize();
                } else {
                    updateFullScreenSize();
                }
            }
        };

        // Logged each time onCreate runs, which includes recreation of the fragment from saved
        // state.
        AnalyticsHelper.logSimpleEvent(getActivity(), "TTT_Help_Shown");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Placeholder content; DialogFragment later sets the view returned by onCreateView as the
        // dialog's content.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        // The transparent window background lets the inflated layout define the visible shape; the
        // initial MATCH_PARENT size is later narrowed by the layout listener.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lookup_fragment, container, false);

        topLayout = (RelativeLayout) root.findViewById(R.id.relativeTop);
        closeButton = (ImageView) root.findViewById(R.id.imageClose);
        titleView = (TextView) root.findViewById(R.id.title);
        explanationImage = (ImageView) root.findViewById(R.id.imageExplanation);
        buttonsLayout = (LinearLayout) root.findViewById(R.id.linearButtons);
        disableButton = (Button) root.findViewById(R.id.buttonDisable);
        continueButton = (Button) root.findViewById(R.id.buttonContinue);
        settingsText = (TextView) root.findViewById(R.id.textSettings);

        RelativeLayout pulseCircle = (RelativeLayout) root.findViewById(R.id.pulse_circle);
        // The pulse view's background in the layout must be an AnimationDrawable or this cast
        // fails; it is started once per view creation.
        AnimationDrawable pulseAnimation = (AnimationDrawable) pulseCircle.getBackground();
        pulseAnimation.start();

        root.addOnLayoutChangeListener(layoutListener);

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        if (disableButton != null) {
            disableButton.setOnClickListener(this);
        }

        if (continueButton != null) {
            continueButton.setOnClickListener(this);
        }

        continueButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));

        if (settingsText != null) {
            settingsText.setOnClickListener(this);
        }

        // Remote config decides which controls appear: always shows the Disable and Continue
        // buttons, once shows them unless the show argument is true, and any other value shows
        // only the settings link. E.g. once with show false takes the button path.
        String showDisable = FirebaseRemoteConfig.getInstance().
                getString("lookup_help_show_disable");
        // getArguments must be non-null here, which newInstance ensures.
        boolean forceShowDisable = getArguments().getBoolean("show");
        if (showDisable.equals("always") ||
                (showDisable.equals("once") && !forceShowDisable)) {
            if (settingsText != null) {
                settingsText.setVisibility(View.GONE);
            }
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.VISIBLE);
            }

            // Only this branch marks the help as shown, so on the settings-link path
            // shouldShowHelp keeps returning true.
            markHelpShown(getActivity());
        } else {
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.GONE);
            }
            if (settingsText != null) {
                settingsText.setVisibility(View.VISIBLE);
            }
        }

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-attaches the listener that onStop removed, so resizing resumes when the dialog is
        // visible again.
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        View view = getView();
        if (view != null && layoutListener != null) {
            // Pairs with addOnLayoutChangeListener in onCreateView and onStart, which add it again
            // when the fragment starts again.
            view.removeOnLayoutChangeListener(layoutListener);
        }
    }
}
