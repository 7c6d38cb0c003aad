/*
 * Builds publisher-site URLs by appending an endpoint name (audiolist, play or strcmp) to the base
 * URL, followed by the same query of publisher, product, site, bundle, version and language ids.
 * Only the play URL adds the output-format tag and the word id, encoded one character at a time.
 */
package com.fenlerel.f.audio;

import com.fenlerel.msdict.query.LocationWriter;

/**
 * Implements web links appropriate for publisher's sites 
 *
 */
public class PublisherUrlBuilder implements UrlBuilder {
	/**
	 * @param baseUrl - Base part of the url for the dictionary web site
	 */
	public PublisherUrlBuilder(String baseUrl, String languageId, short publisherId, short productId, short siteId,
			short bundleId, int version) {
		super();
		this.baseUrl = baseUrl;
		this.languageId = languageId;
		this.publisherId = publisherId;
		this.productId = productId;
		this.siteId = siteId;
		this.bundleId = bundleId;
		this.version = version;
	}

	
	
	@Override
	public String getAudioListUrl() {
		// baseUrl is used as is, so it must carry its own trailing separator; for example, base
		// "h/" gives "h/audiolist?publisherId=...".
		return baseUrl + "audiolist" + "?publisherId=" + publisherId + "&productId=" 
				+ productId + "&siteId=" + siteId + "&bundleId=" + bundleId + "&version=" 
				+ version + "&languageId=" + languageId;
	}
	
	
	@Override
	public String getPlayUrl(String outFmtTag, String wordId) {
		StringBuffer buf = new StringBuffer();
		// Each char of wordId goes to LocationWriter.appendEncoded, which appends its encoded form
		// to buf.
		for (int i=0; i<wordId.length(); ++i)
			LocationWriter.appendEncoded(wordId.charAt(i), buf);
		
		String formatedPhrase = buf.toString();
		
		
		// With outFmtTag "=wav&" this ends "...&languageId=<id>&outFmt=wav&wordId=" followed by
		// the encoded word.
		return baseUrl + "play" + "?publisherId=" + publisherId + "&productId=" 
				+ productId + "&siteId=" + siteId + "&bundleId=" + bundleId + "&version=" 
				+ version + "&languageId=" + languageId + "&outFmt" + outFmtTag + "wordId=" + formatedPhrase;
	}
	

	@Override
	public String getStrcmpUrl() {
		return baseUrl + "strcmp" + "?publisherId=" + publisherId + "&productId=" 
				+ productId + "&siteId=" + siteId + "&bundleId=" + bundleId + "&version=" 
				+ version + "&languageId=" + languageId;
	}

	protected int version;
	protected short bundleId;
	protected short siteId;
	protected short productId;
	protected short publisherId;
	protected String languageId;
	protected String baseUrl;
}
