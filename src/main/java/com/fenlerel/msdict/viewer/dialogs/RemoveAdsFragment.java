/*
 * Asks whether to remove ads or keep them, records that a choice was made under "choice" in the
 * default shared preferences, and logs analytics events. Both buttons dismiss the dialog.
 * onDismiss then stores the flag whichever way the dialog closed while attached, so isAdsRemoved
 * returns true after that first dismissal. adsRemoveClicked lets onDismiss tell a removal click
 * from any other close when logging.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class RemoveAdsFragment extends ResponsiveDialogFragment
{
    public static final String TAG = RemoveAdsFragment.class.getCanonicalName();

    private Button removeAdsButton;
    private Button continueButton;

    private boolean adsRemoveClicked;

    /**
     * True once saveAdsChoice has stored the flag, whichever button led there. Otherwise false,
     * the default.
     */
    public static boolean isAdsRemoved(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("choice", false);
    }

    private void saveAdsChoice()
    {
        // Skipped when detached, since getActivity then gives no context for the preferences.
        if (isAdded())
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("choice", true);
            // apply writes in the background, so the flag is visible in memory at once but reaches
            // disk later.
            editor.apply();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.remove_ads;
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The flag is reset only on a fresh creation, not when the fragment is restored from saved
        // state.
        if (savedInstanceState == null)
            adsRemoveClicked = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View res = super.onCreateView(inflater, container, savedInstanceState);
        removeAdsButton = (Button)res.findViewById(R.id.buttonRemoveAds);
        removeAdsButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        continueButton = (Button)res.findViewById(R.id.buttonContinueWithAds);

        removeAdsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Logs the removal event at most once per fragment instance, even when clicked
                // repeatedly before the dialog closes.
                if (!adsRemoveClicked)
                {
                    AnalyticsHelper.logSimpleEvent(getActivity(), "RemoveAds_Remove_Ads");
                    adsRemoveClicked = true;
                }

                // Hosts other than MainActivity just get the dialog closed with no purchase
                // screen.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).showPurchase("Remove_Ads");

                dismiss();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveAdsChoice();
                dismiss();
            }
        });

        return res;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The isAdded check guards getActivity. The flag is written only when it is not yet set.
        if (isAdded() && !isAdsRemoved(getActivity()))
            saveAdsChoice();

        // A removal click suppresses this event. Closing by continue, back or touching outside
        // logs it.
        if (!adsRemoveClicked)
            AnalyticsHelper.logSimpleEvent(getActivity(), "RemoveAds_Continue_With_Ads");
    }
}
