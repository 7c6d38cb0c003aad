/*
 * Builds URLs from a base URL that already holds a play query. The play URL appends the output
 * format and the encoded word. The audio-list and strcmp URLs are made by replacing "playN?"
 * inside the base.
 */
package com.fenlerel.f.audio;

import com.fenlerel.msdict.query.LocationWriter;

/**
 * Implements web links appropriate for MSD original sites 
 *
 */
public class SimpleUrlBuilder implements UrlBuilder {
	

	/**
	 * @param baseUrl - Base part of the url for the dictionary web site
	 */
	public SimpleUrlBuilder(String baseUrl) {
		super();
		this.baseUrl = baseUrl;
	}


	/**
	 * Replaces each non-overlapping occurrence of base, scanning left to right; for example, from
	 * "a/playN?x", base "playN?" and to "strcmpN?" give "a/strcmpN?x". With no match, the text
	 * comes back unchanged.
	 */
	private String replaceAll(String from, String base, String to) {
		StringBuffer mixture = new StringBuffer();
		int index = from.indexOf(base);
		int baseLen = base.length();
		int index0 = 0;
		while (index!= -1) {
			mixture.append(from.substring(index0, index));
			mixture.append(to);
			index0 = index + baseLen;
			index = from.indexOf(base, index0);
		}
		mixture.append(from.substring(index0, from.length()));
		return mixture.toString();
	}


	@Override
	public String getAudioListUrl() {
		return replaceAll(baseUrl, "playN?", "audiolistN?");
	}

	protected String baseUrl;
	
	@Override
	public String getPlayUrl(String outFmtTag, String wordId) {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<wordId.length(); ++i)
			LocationWriter.appendEncoded(wordId.charAt(i), buf);
		
		String formatedPhrase = buf.toString();
		
		// No '?' is added here, so baseUrl must already contain a query.
		return baseUrl + "&outFmt" + outFmtTag + "wordId=" + formatedPhrase;
	}

	@Override
	public String getStrcmpUrl() {
		return replaceAll(baseUrl, "playN?", "strcmpN?");
	}


}
