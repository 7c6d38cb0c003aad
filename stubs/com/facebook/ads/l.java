package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** The native ad under its one-letter name. */
public class l extends NativeAd {
    /** An image of the ad (one-letter name). */
    public static class a extends NativeAd.Image {
    }

    public l(Context context, String placementId) {
        super(context, placementId);
    }

    /** Sets the listener. */
    public void a(d listener) {
        setListener2(listener);
    }

    @Override
    public a d() {
        return null;
    }

    /** Registers the views for interaction. */
    public void a(View view, List<View> clickableViews) {
        registerViewForInteraction(view, clickableViews);
    }

    /** Displays an image: none is ever loaded. */
    public static void a(a image, ImageView imageView) {
        downloadAndDisplayImage(image, imageView);
    }
}
