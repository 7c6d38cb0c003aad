/*
 * Supplies the icon, display name and store package id that the offer dialog base class shows and
 * opens for the media offer.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

public class MediaOfferFragment extends OfferDialogFragment implements View.OnClickListener {

    @Override
    protected int getIconRes() {
        return R.drawable.ic_media;
    }

    @Override
    protected String getAppName() {
        return getString(R.string.app_name_media);
    }

    @Override
    protected String getPackageId() {
        return "com.fenlerel.ubreader_west";
    }
}
