package com.google.android.gms.ads;

/*
 * A stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads is not
 * served). No ad is ever loaded: every request reports no fill to the listener the code set.
 */
public class AdSize {
    /** Full width, height by screen size (-1 and -2 as in the SDK). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
