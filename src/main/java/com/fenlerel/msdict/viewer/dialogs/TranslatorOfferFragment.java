package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the translator app; getPackageId feeds the store link built by openStore.
 */
public class TranslatorOfferFragment extends OfferDialogFragment implements View.OnClickListener {

    @Override
    protected int getIconRes() {
        return R.drawable.ic_translator;
    }

    @Override
    protected String getAppName() {
        return getString(R.string.app_name_translator);
    }

    @Override
    protected String getPackageId() {
        return "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
    }
}
