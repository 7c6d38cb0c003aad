package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** Posts a no-fill answer on the main thread, as the SDK answers there. */
final class NoFill {
    private NoFill() {
    }

    static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}
