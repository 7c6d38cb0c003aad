package com.fenlerel.f.contract;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of downloaded content: connect to a url, then read its type and body.
 */
public interface ContentSource {

	public void connect(String url) throws IOException;

	public String getContentType();

	public InputStream openStream() throws IOException;

	public void close() throws IOException;
}
