package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** The banner view under its one-letter name: a() loads, b() destroys. */
public class g extends RelativeLayout implements Ad {
    private d listener;

    public g(Context context, String placementId, f size) {
        super(context);
    }

    public void setAdListener(d listener) {
        this.listener = listener;
    }

    public void a() {
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(g.this, AdError.NO_FILL);
                }
            }
        });
    }

    public void b() {
        listener = null;
        removeAllViews();
    }
}
