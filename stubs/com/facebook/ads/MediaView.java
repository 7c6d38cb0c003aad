package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
    }
}
