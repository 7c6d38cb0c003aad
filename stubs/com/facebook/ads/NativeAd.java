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
public class NativeAd implements Ad {
    /** An image of the ad. */
    public static class Image {
    }

    private AdListener listener;
    private d listener2;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Sets the one-letter listener (l.a(d)). */
    void setListener2(d listener) {
        this.listener2 = listener;
    }

    /** Loads the ad: the answer is no fill. */
    public void b() {
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
                if (listener2 != null) {
                    listener2.a(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Unregisters the views of the ad. */
    public void s() {
    }

    /** Icon. */
    public Image d() {
        return null;
    }

    /** Cover image. */
    public Image e() {
        return null;
    }

    /** Title. */
    public String f() {
        return null;
    }

    /** Body. */
    public String g() {
        return null;
    }

    /** Call to action. */
    public String h() {
        return null;
    }

    /** Social context. */
    public String i() {
        return null;
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    /** No image is ever loaded, so there is nothing to display. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}
