/*
 * Fetches one word's WAV file for a dictionary. download first looks for a cached copy and plays
 * it through the sink. Otherwise it builds a play URL and starts a worker thread that connects,
 * checks the content type, streams the body into the sink and finishes it. Each worker run ends in
 * finally, which clears the shared busy flag and passes its error, or null, to the dictionary's
 * finishWithError. The sink must be set before download is called, and busy is static, so its wait
 * is shared by every Downloader instance.
 */
package com.fenlerel.f.audio;

import com.fenlerel.msdict.viewer.dictionary.MSDEngineBase;
import com.fenlerel.f.contract.ContentSource;
import com.fenlerel.f.contract.DataSink;
import com.fenlerel.f.contract.DownloadJob;
import com.fenlerel.f.contract.PronouncerException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This implementation of the DownloadJob interface downloads the sound file of
 * a single word from the Internet, stores it through the data sink and plays
 * it. When the job ends, the dictionary is notified with the error, or with
 * null on success.
 */
public class Downloader implements DownloadJob {

	/**
	 * Each constructor registers dictName with the renderer the dictionary creates, so dict is
	 * dereferenced here.
	 */
	public Downloader(MSDEngineBase dict, String baseUrl) {
		super();
		this.dictionary = dict;
		this.dictName = baseUrl;
		urlBuilder = new SimpleUrlBuilder(baseUrl);
		register();
	}
	
	/**
	 * Uses publisher-style URLs built from the ids; baseUrl also serves as the name registered
	 * with the renderer.
	 */
	public Downloader(MSDEngineBase dict, String baseUrl, short publisherId, 
			short productId, short siteId, short bundleId, int version, String languageId) {
		super();
		this.dictionary = dict;
		this.dictName = baseUrl;
		urlBuilder = new PublisherUrlBuilder(baseUrl, languageId, publisherId, productId, siteId, bundleId, version);
		register();
	}
	
	public static Downloader createWithSettings(MSDEngineBase dict, String baseUrl, short publisherId, 
			short productId, short siteId, short bundleId, int version, String languageId) {
		
		return new Downloader(dict, baseUrl, publisherId, productId, siteId, bundleId, version, languageId);
	}

	private void register() {
		dictionary.createRenderer().registerDictionary(dictName);
	}

	public static Downloader create(MSDEngineBase dict, String baseUrl) {
		return new Downloader(dict, baseUrl);
	}

	@Override
	public void setSink(DataSink sink) {

		this.sink = sink;
	}

	/**
	 * src, url and id are final because the anonymous Runnable captures them; id is the path the
	 * sink opens.
	 */
	void runDownload(final ContentSource src, final String url,
			final String id) {
		
		worker = new Thread(new Runnable() {

			public void run() {

				InputStream from = null;
				PronouncerException error = null;

				try {
					src.connect(url);
					ContentTypeCheck check = new ContentTypeCheck(src.getContentType());
					// audio/x-wav goes straight to streaming; text/plain goes to validate, which
					// always throws code 8 carrying the server's text; any other type, or none,
					// fails with code 4.
					if (check.isMissing()) 
						throw new PronouncerException(4);
					if (!check.isWav()) {
						if (!check.isPlainText())
							throw new PronouncerException(4);
						else{
							check.validate(src);
						}
					}
					
					from = src.openStream();

					byte[] buf = new byte[4096];

					sink.open(id);

					// Copies in 4096-byte chunks until read returns -1; finish runs only after the
					// whole body is written.
					for (int len = 0; len != -1;) {
						len = from.read(buf);
						if (len != -1)
							sink.write(buf, len);
					}
					sink.finish();

				} catch (IOException e) {
					// Network and read errors become code 3; the return still passes through
					// finally, which reports the error.
					error = new PronouncerException(
							3, e.getMessage());

					return;

				} catch (PronouncerException e) {
					error = e;

					return;
				} finally {
					// on failure, a close error replaces the reported one
					if (src != null) {
						try {
							try {
								if (from != null)
									from.close();
							} catch (IOException e) {
								if (error != null)
									error = new PronouncerException(
											3, e
													.getMessage());
							}

							// The source is closed whether or not its stream was opened.
							try {
								src.close();
							} catch (IOException e) {
								if (error != null)
									error = new PronouncerException(
											3, e
													.getMessage());
							}
						} catch (Exception e) {
							if (error != null)
								error = new PronouncerException(
										3, e.getMessage());
						}
					}

					// busy is cleared before the dictionary is notified, so a download started
					// from that notification does not spin on the flag.
					busy = false;
					notifyError(error);
				}
			}
		});

		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();
	}

	@Override
	public void download(MSDEngineBase dict, String wordId)
			throws PronouncerException {
		this.dictionary = dict;
		if (sink == null) {

			// Code 1: no sink was set through setSink.
			throw new PronouncerException(1);
		}
		
		// The cache path is the renderer's directory prefix plus the word id plus ".wav"; for
		// example, prefix "d/" and word "abc" give "d/abc.wav".
		String idPrefix = dictionary.createRenderer().getDirectoryPrefix(dictName) + wordId;
		final String downlaodedFile = idPrefix + ".wav";

		// wait for completion if running
		while (busy) {
		} // while

		// if word file was previously downloaded play it
		if (dictionary.createRenderer().exists(downlaodedFile)) {
			sink.start(downlaodedFile);

			// A cache hit plays synchronously and reports success with null; no thread is started.
			if (dict!=null) dict.finishWithError(null);
		} else {
			busy = true; // now busy
			// Both builders put this tag after "&outFmt", giving "&outFmt=wav&wordId=...".
			String url = urlBuilder.getPlayUrl("=wav&", wordId);
			runDownload(dict.createLayout().createSource(), url, downlaodedFile);
		}
	}

	void notifyError(Throwable e) {

		worker = null;

		if (dictionary!=null) dictionary.finishWithError(e);
	}

	protected DataSink sink = null;

	/**
	 * Static and volatile: shared across instances, and written by the worker thread while the
	 * wait loop in download reads it.
	 */
	protected static volatile boolean busy = false;

	protected Thread worker;

	protected String dictName;

	protected UrlBuilder urlBuilder;

	protected MSDEngineBase dictionary;
}
