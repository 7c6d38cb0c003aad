package com.facebook.ads;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** Listener of native ads: a = loaded, b = clicked, c = impression. */
public interface AdListener {
    void a(Ad ad);

    void onError(Ad ad, AdError error);

    void b(Ad ad);

    void c(Ad ad);
}
