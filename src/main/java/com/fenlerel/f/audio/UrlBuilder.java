package com.fenlerel.f.audio;

/**
 * Builds the urls of a dictionary's sound site.
 */
public interface UrlBuilder {

	public String getAudioListUrl();

	public String getPlayUrl(String outFmtTag, String wordId);

	public String getStrcmpUrl();
}
