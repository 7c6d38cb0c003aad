/*
 * Shows a full-screen offer for another app, with its icon, its name, a promotional line driven by
 * remote config and a download button that opens the store listing. Subclasses supply the icon,
 * name and package id, and createOffer maps a tag to one of them. The base class inflates the
 * layout and attaches its resize listener; this class then fills the views in onCreateView. A
 * click either opens the store or dismisses the dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.net.URLEncoder;

public abstract class OfferDialogFragment extends ResponsiveDialogFragment implements View.OnClickListener {
    public static final String TAG = OfferDialogFragment.class.getCanonicalName();

    private ImageView closeImage;
    private TextView downloadText;
    private ImageView iconView;
    private TextView nameView;
    private Button downloadButton;

    /**
     * Unknown tags give null, so a caller has to check the result before showing it.
     */
    public static OfferDialogFragment createOffer(String tag) {
        switch (tag) {
            case "file_commander":
                return new FileCommanderOfferFragment();
            case "media":
                return new MediaOfferFragment();
            case "quick_pdf_scanner":
                return new QuickPdfScannerOfferFragment();
            case "office":
                return new OfficeOfferFragment();
            case "translator":
                return new TranslatorOfferFragment();
            default:
                return null;
        }
    }

    /**
     * On the device flagged by DeviceUtils, pushes the close icon down 40 dp and the app name down
     * 20 dp; other devices keep the layout's margins.
     */
    private void updateMargins() {
        if (DeviceUtils.isGalaxyS8()) {
            RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeImage.getLayoutParams();
            RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
            closeParams.topMargin = (int) DisplayUtils.dpToPx(40.0F);
            nameParams.topMargin = (int) DisplayUtils.dpToPx(20.0F);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.offer_app_fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        closeImage = (ImageView) rootView.findViewById(R.id.imageClose);
        downloadText = (TextView) rootView.findViewById(R.id.textDownload);
        iconView = (ImageView) rootView.findViewById(R.id.imageIcon);
        nameView = (TextView) rootView.findViewById(R.id.textAppName);
        downloadButton = (Button) rootView.findViewById(R.id.buttonDownload);

        // The day count comes from the remote config key ad_free_days_office and is cast from long
        // to int. It fills the second placeholder of the offer string, and the app name fills the
        // first.
        int freeDays = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
        String appName = getAppName();
        String offer = String.format(getString(R.string.offer), appName, freeDays);

        closeImage.setOnClickListener(this);
        downloadText.setText(offer);
        iconView.setImageResource(getIconRes());
        nameView.setText(appName);
        downloadButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        downloadButton.setOnClickListener(this);

        // Runs after the views are bound, since it edits their layout params.
        updateMargins();

        return rootView;
    }

    abstract protected int getIconRes();
    abstract protected String getAppName();
    abstract protected String getPackageId();

    protected void openStore() {
        String referrer;
        String sourceApp;
        // The dictionary display name is only a fallback: it survives only if URL-encoding the app
        // name throws.
        String mSelectedDictionaryDisplayName = MSDictApp.getDictionaryDisplayName(getActivity());
        sourceApp = mSelectedDictionaryDisplayName;
        try {
            sourceApp = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception e) {
        }
        String packageId = getPackageId();
        // The referrer is already escaped (%3D for =, %26 for &), so it stays a single query value
        // after being appended as the referrer parameter of the store link.
        referrer = "utm_source%3D" + sourceApp + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds";
        packageId = packageId + "&referrer=" + referrer;

        Uri packageLink = Uri.parse("market://details?id=" + packageId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(packageLink);

        try {
            // A failure to start, such as no app handling the market scheme, is printed and
            // otherwise ignored.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == downloadButton) {
            openStore();
        } else if (v == closeImage) {
            dismiss();
        }
    }
}
