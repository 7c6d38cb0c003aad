package com.facebook.ads;

import android.content.Context;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** The AdChoices view under its one-letter name. */
public class b extends AdChoicesView {
    public b(Context context, l ad, boolean expandable) {
        super(context, ad, expandable);
    }
}
