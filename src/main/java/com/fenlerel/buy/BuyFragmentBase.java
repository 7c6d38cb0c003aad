/*
 * Takes the view built by the base dialog, places the subclass's own bottom layout into the
 * frame's bottom container and makes the close image dismiss the dialog.
 */
package com.fenlerel.buy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.viewer.R;

/**
 * A buy screen made of a common frame with a close button and the screen's own bottom part,
 * which the subclass names.
 */
public abstract class BuyFragmentBase extends BaseDialogFragment {

    /**
     * Layout resource of the screen-specific bottom part, inflated into buy_bottom_container on
     * every onCreateView.
     */
    protected abstract int getBottomLayoutResource();

    @Override
    protected int getLayoutResource() {
        return R.layout.buy_screen_base;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup bottom = (ViewGroup) view.findViewById(R.id.buy_bottom_container);
        // With attachToRoot true the inflated part is added to the container directly.
        inflater.inflate(getBottomLayoutResource(), bottom, true);
        // The frame must contain imageClose, or this call throws a NullPointerException.
        view.findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
