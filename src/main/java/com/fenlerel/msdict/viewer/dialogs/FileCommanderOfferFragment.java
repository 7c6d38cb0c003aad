package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the file manager app; getPackageId feeds the store link built by openStore.
 */
public class FileCommanderOfferFragment extends OfferDialogFragment implements View.OnClickListener {

    @Override
    protected int getIconRes() {
        return R.drawable.ic_file_commander;
    }

    @Override
    protected String getAppName() {
        return getString(R.string.app_name_file_commander);
    }

    @Override
    protected String getPackageId() {
        return "com.fenlerel.fileman";
    }
}
