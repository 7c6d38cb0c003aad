package com.facebook.ads;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** Listener of banner and native ads (one-letter names): loaded, error, clicked, impression. */
public interface d {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void c(a_2 ad);
}
