package com.facebook.ads;

/*
 * A stand-in for the Facebook Audience Network SDK (not served), under the names the code uses,
 * the one-letter ones included. No ad is ever loaded: every request reports no fill to the
 * listener the code set.
 */
/** Banner size (one-letter name): c is the 50 dp phone banner, d the 90 dp tablet banner. */
public class f {
    public static final f c = new f();
    public static final f d = new f();
}
