/*
 * Shows a dialog asking the user to rate the app, with Rate now and Not now buttons. Rate now
 * marks the dialog as rated, closes it, opens the app's store page, and turns off future rate
 * prompts through RatePrompt. Every dismissal through dismiss logs an analytics event unless the
 * user chose to rate.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.monetization.AnalyticsHelper;

public class RateDialogFragment extends DialogFragment {
    /**
     * Set to true before dismiss is called from Rate now, so that dismiss skips the no-rate event.
     */
    private boolean rated;

    public RateDialogFragment() {}

    private void rateApp() {
        AnalyticsHelper.logSimpleEvent(getActivity(), "Rate_Dialog_Rate");
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        // The store page is addressed with a market URI built from the package name of the dialog
        // context.
        rateIntent.setData(Uri.parse("market://details?id="+ MSDictApp.getDialogContext(getActivity()).getPackageName()));
        // Starting the activity can fail when no app handles the market URI; the exception is
        // printed and the dialog stays closed.
        try {
            startActivity(rateIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {

        if (!rated){
            AnalyticsHelper.logSimpleEvent(getActivity(), "Rate_Dialog_Dismiss_No_Rate");
        }
        super.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if(getDialog() != null && getDialog().getWindow() != null) {
            // The title bar is removed before the dialog's content is set, because requestFeature
            // has to be called before that point.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View rootView = inflater.inflate(R.layout.rate_dialog, container, false);

        Button rateNow = (Button) rootView.findViewById(R.id.rate_now);

        Button notNow = (Button) rootView.findViewById(R.id.not_now);

        // Reset every time the view is created, so a dialog that is shown again starts out as not
        // rated.
        rated = false;

        rateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rated = true;
                dismiss();
                rateApp();
                // Relies on RatePrompt already holding preferences from an earlier
                // setDaysSinceInstall or shouldShowRatePrompt call.
                RatePrompt.disableRatePrompt();
            }
        });

        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
