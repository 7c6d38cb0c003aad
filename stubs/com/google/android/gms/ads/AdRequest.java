package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/*
 * A stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads is not
 * served). No ad is ever loaded: every request reports no fill to the listener the code set.
 */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Tells the listener, on the main thread as the SDK does, that no ad was found. */
    static void reportNoFill(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
