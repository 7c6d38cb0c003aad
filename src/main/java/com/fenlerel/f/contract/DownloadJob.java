package com.fenlerel.f.contract;

import com.fenlerel.msdict.viewer.dictionary.MSDEngineBase;

/**
 * A job that fetches the sound of a word and hands it to a data sink.
 */
public interface DownloadJob {

	public void setSink(DataSink sink);

	public void download(MSDEngineBase dict, String wordId) throws PronouncerException;
}
