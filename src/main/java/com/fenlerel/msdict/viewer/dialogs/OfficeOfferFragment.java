package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the office app; getPackageId feeds the store link built by openStore.
 */
public class OfficeOfferFragment extends OfferDialogFragment implements View.OnClickListener {

    @Override
    protected int getIconRes() {
        return R.drawable.ic_office;
    }

    @Override
    protected String getAppName() {
        return getString(R.string.app_name_office);
    }

    @Override
    protected String getPackageId() {
        return "com.fenlerel.office";
    }
}
