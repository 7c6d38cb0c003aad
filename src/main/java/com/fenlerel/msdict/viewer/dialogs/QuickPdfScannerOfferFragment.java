package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the PDF scanner app; getPackageId feeds the store link built by openStore.
 */
public class QuickPdfScannerOfferFragment extends OfferDialogFragment implements View.OnClickListener {

    @Override
    protected int getIconRes() {
        return R.drawable.ic_quick_pdf_scanner;
    }

    @Override
    protected String getAppName() {
        return getString(R.string.app_name_quick_pdf_scanner);
    }

    @Override
    protected String getPackageId() {
        return "com.fenlerel.mobiscanner";
    }
}
