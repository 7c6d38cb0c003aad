/*
 * Adapts a java.net URLConnection to ContentSource. connect must run first, since every other
 * method uses the connection it creates. The connect timeout is 3000 ms, and close closes the
 * connection's input stream.
 */
package com.fenlerel.f.storage;

import com.fenlerel.f.contract.ContentSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlConnectionSource implements ContentSource {
	
	URLConnection conn;

	@Override
	public String getContentType() {
		return conn.getContentType();
	}

	@Override
	public void connect(String url) throws IOException {
		URL urlObj = new URL(url);
		conn = urlObj.openConnection();
		conn.setConnectTimeout(3000);
		conn.connect();
	}

	@Override
	public InputStream openStream() throws IOException {
		return conn.getInputStream();
	}

	@Override
	public void close() throws IOException {
		conn.getInputStream().close();
	}

}
