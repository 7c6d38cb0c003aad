package com.facebook.ads;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
public class AdError extends c {
    public static final AdError NO_FILL = new AdError();
}
