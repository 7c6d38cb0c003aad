package com.fenlerel.msdict.viewer;

/**
 * Store pages listing the publisher's other dictionaries, tried in order: the store app first,
 * then its web site.
 */
public class MarketLinks
{
    public static String[] URIS = {
            "market://search?q=pub:Fenlerel",
            "https://play.google.com/store/search?q=pub:Fenlerel&c=apps"
    };
}
