package com.fenlerel.msdict.viewer;

/**
 * The publisher banner the ad configuration supplies: null until one is configured, and the
 * publisher banner stays hidden while it is null.
 */
public class AdConfig {
    public static Object banner = null;
}
