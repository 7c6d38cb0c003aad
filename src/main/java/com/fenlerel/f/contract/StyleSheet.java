package com.fenlerel.f.contract;

/**
 * Makes the content sources the audio downloader reads from.
 */
public interface StyleSheet {

	public ContentSource createSource();
}
