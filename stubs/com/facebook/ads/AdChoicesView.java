package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }
}
