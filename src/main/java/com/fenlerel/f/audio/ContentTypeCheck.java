/*
 * Holds one content-type string and answers case-insensitive tests against fixed type names, each
 * returning false when the type is null; validate drains a source's whole body into memory and
 * turns it into an error, so it suits only responses the caller means to reject.
 */
package com.fenlerel.f.audio;

import com.fenlerel.f.contract.ContentSource;
import com.fenlerel.f.contract.PronouncerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentTypeCheck {

	/**
	 * May be null; isMissing reports that, and every other test returns false for it.
	 */
	private String contentType;

	public ContentTypeCheck(String type) {
		contentType = type;
	}

	/**
	 * This never returns normally after a full read: the body becomes the message of code 8. A
	 * read failure raises code 4.
	 */
	public void validate(ContentSource s) throws PronouncerException {
		InputStream in = null;
		try {
			in = s.openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					128);
			byte[] buf = new byte[128];
			int len = 0;
			// Collects the body in 128-byte reads until read returns -1; a zero-length read keeps
			// the loop going.
			while (len != -1) {
				len = in.read(buf);
				if (len != -1)
					baos.write(buf, 0, len);

			}
			throw new PronouncerException(8, baos.toString());

		} catch (IOException e) {
			// a read failure is reported as code 4
			throw new PronouncerException(4, e.getMessage());
		}finally{
			// The stream is closed even after the code-8 throw; a close failure throws code 4 from
			// finally, which replaces the error already in flight.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new PronouncerException(4, e.getMessage());
				}
			}
		}
	}

	public boolean isMissing() {
		return contentType == null;
	}

	public boolean isWav() {
		// equalsIgnoreCase means "AUDIO/X-WAV" also matches.
		return contentType != null
				&& contentType.equalsIgnoreCase("audio/x-wav");
	}

	public boolean isAudioList() {
		return contentType != null
				&& contentType.equalsIgnoreCase("aplication/x-msdict-audiolist");
	}

	public boolean isEmptyList() {
		return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-emptylist");
	}
	
	public boolean isStrcmpData() {
		return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-strcmpdata");
	}

	public boolean isPlainText() {
		return contentType != null && contentType.equalsIgnoreCase("text/plain");
	}

}
