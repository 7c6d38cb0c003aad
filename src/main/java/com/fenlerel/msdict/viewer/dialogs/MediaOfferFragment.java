package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Offer for the media app; getPackageId feeds the store link built by openStore.
 */
public class MediaOfferFragment extends OfferDialogFragment implements View.OnClickListener {

    @Override
    protected int getIconRes() {
        return AppResources.DrawableIds.ic_media;
    }

    @Override
    protected String getAppName() {
        return getString(AppResources.StringRes.app_name_media);
    }

    @Override
    protected String getPackageId() {
        return "com.fenlerel.ubreader_west";
    }
}
