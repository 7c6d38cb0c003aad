package com.facebook.ads;

import android.content.Context;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** The interstitial ad under its one-letter name: a() loads, b() destroys, c() is loaded, d() shows. */
public class h implements Ad {
    private j listener;

    public h(Context context, String placementId) {
    }

    public void a(j listener) {
        this.listener = listener;
    }

    public void a() {
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(h.this, AdError.NO_FILL);
                }
            }
        });
    }

    public void b() {
        listener = null;
    }

    public boolean c() {
        return false;
    }

    /** Nothing was loaded, so nothing is shown. */
    public boolean d() {
        return false;
    }
}
