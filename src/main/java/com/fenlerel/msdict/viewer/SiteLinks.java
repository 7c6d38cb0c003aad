package com.fenlerel.msdict.viewer;

/**
 * Links to the publisher's web site that the about page offers. An edition without a site link
 * leaves this null, and the about page hides its site line.
 */
public class SiteLinks {
    public static String[] links = null;
}
