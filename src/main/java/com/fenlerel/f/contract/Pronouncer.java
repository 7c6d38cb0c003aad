package com.fenlerel.f.contract;

import com.fenlerel.f.audio.Downloader;
import com.fenlerel.msdict.viewer.dictionary.MSDEngineBase;

/**
 * Says words of a dictionary: opens a download job for the dictionary's sound site, gives it the
 * playback sink and runs it for each word.
 */
public class Pronouncer {

	protected DownloadJob job = null;

	public Pronouncer() {
	}

	public void openMaster(MSDEngineBase engine, String baseUrl) {
		job = Downloader.create(engine, baseUrl);
	}

	public void open(MSDEngineBase engine, String base, short publisherId, short productId,
			short siteId, short bundleId, int version, String languageId) {
		job = Downloader.createWithSettings(engine, base, publisherId, productId, siteId,
				bundleId, version, languageId);
	}

	public void setPlayback(DataSink sink) {
		if (job != null)
			job.setSink(sink);
	}

	public void pronounce(MSDEngineBase engine, String word) throws PronouncerException {
		if (job == null)
			throw new PronouncerException(2);
		job.download(engine, word);
	}
}
